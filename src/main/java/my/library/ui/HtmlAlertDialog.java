/*
 * Shows HTML in an AlertDialog whose body is an inflated layout holding a WebView. Buttons are set
 * on a builder that lives as long as this object. Each show builds a fresh dialog from that
 * builder and dismisses the one before, so button changes made between shows take effect on the
 * next show. enablePositiveButton and enableNegativeButton act only on the current dialog, so they
 * do nothing before the first show or after dismiss.
 */
package my.library.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HtmlAlertDialog {

    private Context context;
    private AlertDialog.Builder builder;
    @Nullable
    private AlertDialog dialog;

    private static final boolean DEFAULT_CANCELABLE = true;

    protected View root;
    protected int textViewId;

    public HtmlAlertDialog(@NonNull Context context, int layoutId, int textViewId) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // The layout is inflated once and reused by every dialog this object shows.
        root = createView(layoutId);
        this.textViewId = textViewId;
    }

    private View createView(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed, the root's own layout_ attributes are not applied.
        return inflater.inflate(layoutId, null);
    }

    @NonNull
    public HtmlAlertDialog setPositiveButton(int resourceId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(resourceId, listener);
        return this;
    }

    @NonNull
    public HtmlAlertDialog setPositiveButton(CharSequence message, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(message, listener);
        return this;
    }

    @NonNull
    public HtmlAlertDialog setNegativeButton(int resourceId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(resourceId, listener);
        return this;
    }

    @NonNull
    public HtmlAlertDialog setNegativeButton(CharSequence message, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(message, listener);
        return this;
    }

    public void enablePositiveButton(boolean enable) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
        }
    }

    public void enableNegativeButton(boolean enable) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enable);
        }
    }

    public void show(int stringResourceId) {
        show(stringResourceId, DEFAULT_CANCELABLE);
    }

    public void show(int stringResourceId, boolean cancel) {
        show(context.getString(stringResourceId), cancel);
    }

    public void show(String html) {
        show(html, DEFAULT_CANCELABLE);
    }

    public void show(String html, boolean cancel) {
        // The view with textViewId in the layout must be a WebView, or this cast fails.
        WebView textView = (WebView) root.findViewById(textViewId);
        textView.getSettings().setLoadsImagesAutomatically(true);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(true);
        // The charset in the MIME type and the encoding argument tell the WebView how to read the
        // HTML string.
        textView.loadData(html, "text/html; charset=utf-8", "utf-8");

        builder.setView(root);
        if (dialog != null) {
            dismiss();
        }
        // A view has one parent, so the reused root is taken out of the old dialog's layout.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }

        dialog = builder.create();
        // cancel controls both the back key and a touch outside the dialog; e.g. false keeps it
        // open until a button or dismiss closes it.
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
