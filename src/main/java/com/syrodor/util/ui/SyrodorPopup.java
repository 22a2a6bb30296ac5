/*
 * Base popup window that inflates its own layout and runs a hook each time it is shown. The
 * constructor stores the data bundle, inflates layoutId, hands the view to setupView, and makes
 * the popup focusable and dismissable by an outside touch. Every show method then calls onShow
 * with the current bundle after the window is shown. Subclasses fill their views there and report
 * actions through the optional listener.
 */
package com.syrodor.util.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public abstract class SyrodorPopup extends PopupWindow {
    private Context context;
    private int layoutId;
    protected Bundle data;

    public interface PopupListener {
        void onCommand(int command, Bundle data);
    }

    /**
     * Null until setListener is called, so subclasses must check it before use.
     */
    @Nullable
    protected PopupListener listener;

    public SyrodorPopup(Context context, int layoutId) {
        this(context, layoutId, null);
    }

    public SyrodorPopup(Context context, int layoutId, Bundle data) {
        super(context, null, 0);
        this.context = context;
        this.layoutId = layoutId;
        this.listener = null;
        setData(data);
        // This runs inside the superclass constructor, so a subclass's setupView executes before
        // that subclass's own field initializers and constructor body.
        onCreate();
    }

    public void setData(Bundle data) {
        this.data = data;
        // data is never null afterwards, so onShow always receives a bundle.
        if (this.data == null)
            this.data = new Bundle();
    }

    protected void onCreate() {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(view);
        setupView(view);
        setFocusable(true);
        setOutsideTouchable(true);
        // The background drawable is set alongside outside-touchable so that touches outside
        // dismiss the popup on older platform versions.
        setBackgroundDrawable(new ColorDrawable());
    }

    protected abstract void setupView(View view);

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public void showFullScreen(@NonNull View parent) {
        setWidth(parent.getWidth());
        setHeight(parent.getHeight());
        // The platform's own showAtLocation, as the override would call onShow a second time.
        super.showAtLocation(parent, Gravity.CENTER, 0, 0);
        onShow(data);
    }

    @Override
    public void showAtLocation(@NonNull View parent, int gravity, int x, int y) {
        // If either dimension is 0, both are set to three quarters of the parent's; e.g. a
        // 1080x1920 parent gives 810x1440.
        if (getWidth() == 0 || getHeight() == 0) {
            setWidth(parent.getWidth() * 3 / 4);
            setHeight(parent.getHeight() * 3 / 4);
        }
        super.showAtLocation(parent, gravity, x, y);
        onShow(data);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        onShow(data);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        onShow(data);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // The compat helper is used so the gravity argument works on platform versions whose
        // PopupWindow lacks this overload. Where it has it, the helper would call this override
        // again, so the platform's own is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            super.showAsDropDown(anchor, xoff, yoff, gravity);
        else
            PopupWindowCompat.showAsDropDown(this, anchor, xoff, yoff, gravity);
        onShow(data);
    }

    protected abstract void onShow(Bundle data);
}
