/*
 * Base fragment for screens inside a SyrodorActivity. On attach it binds the host as both Listener
 * and activity. It forwards results and action requests to the host, and toasts and waiting
 * indicators while attached. A busy flag keeps work from overlapping: markBusy succeeds once until
 * clearBusy. Arguments reach setData on create and on resetArguments, which keeps the interaction
 * id. inputMode bits decide whether prepareForInputIfAny focuses the first usable text field and
 * shows the keyboard.
 */
package com.syrodor.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syrodor.SyrodorApp;
import com.syrodor.Preferences;
import com.syrodor.cloud.CloudMessageCenter;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.storage.Storage;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;

/**
 * Base for screens hosted by a SyrodorActivity. Results go to the host through Listener, tagged
 * with interactionId so the host can tell which screen sent them.
 */
public class SyrodorFragment extends Fragment {

    /**
     * Argument key read by setData; when it is missing the id becomes -1.
     */
    public static final String ARG_INTERACTION_ID = "InteractionId";

    /**
     * inputMode is a bit set: value 1 turns on auto focus and value 2 turns on the keyboard, so 3
     * means both and 0 means neither.
     */
    public static final int KEYBOARD_OFF = 0;
    public static final int KEYBOARD_ON = 2;
    public static final int AUTO_FOCUS_OFF = 0;
    public static final int AUTO_FOCUS_ON = 1;

    public static final int INTERACTION_DATA_TYPE_ERROR = -1;
    public static final int INTERACTION_DATA_TYPE_SUCCESS = 0;

    /**
     * Zero means no auto focus and no keyboard.
     */
    private static final int DEFAULT_INPUT_MODE = 0;

    private static final String LOG_TAG = "SyrodorFragment";


    @Nullable
    protected SyrodorActivity activity;
    protected CloudMessageCenter cmc;

    private Listener listener;
    private String title = "";
    private String subtitle = "";
    private int inputMode = DEFAULT_INPUT_MODE;
    protected int interactionId;

    /**
     * Boxed, so it must never be null when the methods below unbox it; the constructor sets it to
     * false.
     */
    protected Boolean isBusy;

    protected boolean markBusy() {
        return markBusy("");
    }

    /**
     * Test-and-set under the fragment's lock. If already busy it returns false and shows nothing;
     * otherwise it marks busy and shows the waiting indicator with the message. E.g. after two
     * quick taps the first gets true and the second false until clearBusy.
     */
    protected synchronized boolean markBusy(String message) {
        if (isBusy) {
            return false;
        }
        isBusy = true;
        showWaiting(message);
        return true;
    }

    /**
     * Clears the flag and dismisses the indicator even when the fragment was not busy.
     */
    protected synchronized void clearBusy() {
        isBusy = false;
        dismissWaiting();
    }

    protected synchronized boolean isBusy() {
        return isBusy;
    }





    /**
     * type is INTERACTION_DATA_TYPE_SUCCESS or INTERACTION_DATA_TYPE_ERROR in the factory methods
     * below; code and message carry details, and extra defaults to an empty Bundle.
     */
    public static class InteractionData{
        public int type;
        public int code;
        public String message;

        public Bundle extra;

        public InteractionData(int type) {
            this(type, 0, "", new Bundle());
        }

        public InteractionData(int type, int code) {
            this(type, code, "", new Bundle());
        }

        public InteractionData(int type, int code, String message) {
            this(type, code, message, new Bundle());
        }

        public InteractionData(int type, int code, String message, Bundle extra) {
            this.type = type;
            this.code = code;
            this.message = message;
            this.extra = extra;

        }

    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface Listener {
        void onInteraction(int id, InteractionData data);

        void onActionRequest(int id, int actionId);

        @Nullable Bundle getSharedData();
    }

    public SyrodorFragment() {
        // The system re-creates fragments through a public no-argument constructor, so the
        // defaults are set here.
        super();

        isBusy = false;
        cmc = CloudMessageCenter.getInstance();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return this.listener;
    }

    public void interactToListener(SyrodorFragment.InteractionData data) {
        // Dropped without notice if no listener is set.
        if (listener != null) {
            listener.onInteraction(interactionId, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize runs first, so whatever it sets up is in place when setData applies the
        // arguments.
        initialize();
        if (getArguments() != null) {
            setData(getArguments());
        }
        setHasOptionsMenu(true);
    }

    protected void initialize() {
    }

    protected String getResourceString(int resId) {
        return SyrodorApp.getInstance().getString(resId);
    }

    public void setData(@NonNull Bundle data) {
        // Reads from getArguments(), not from data; every caller in this class passes the
        // arguments bundle itself.
        interactionId = getArguments().getInt(ARG_INTERACTION_ID, -1);
    }

    public void resetArguments() {
        resetArguments(null);
    }

    public void resetArguments(@Nullable Bundle newArgs) {
        // Needs arguments to be set. E.g. id 7 with keys a and b becomes id 7 plus the keys of
        // newArgs, and setData then reads them again.
        Bundle args = getArguments();
        int id = args.getInt(ARG_INTERACTION_ID, -1);
        // Clearing and re-putting keeps the interaction id while dropping every other key.
        args.clear();
        args.putInt(ARG_INTERACTION_ID, id);
        if (null != newArgs) {
            args.putAll(newArgs);
        }
        setData(args);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only runs on recreation; subclasses restore their own state in onRestoreInstanceState.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listener is checked first and assigned before the SyrodorActivity check.
        // onSharedDataUpdated then runs on every attach, so a subclass sees the current shared
        // data.
        if ( ! (context instanceof Listener)) {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (Listener) context;
        if ( ! (context instanceof SyrodorActivity)) {
            throw new RuntimeException(
                    context.toString() + " must extends SyrodorActivity");
        }
        activity = (SyrodorActivity) getActivity();
        onSharedDataUpdated();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The toast and waiting helpers check activity for null, so after detach they do nothing.
        activity = null;
    }

    public Preferences getPreferences() {
        return com.syrodor.System.getPreferences();
    }

    @NonNull
    public Storage getStorage() {
        return com.syrodor.System.getStorage();
    }

    @NonNull
    public CloudWrapper getCloudWrapper() {
        return com.syrodor.System.getCloudWrapper();
    }

    public void browseUrl(String url, String query) {
        activity.browseUrl(url, query);
    }

    public boolean prepareForInputIfAny() {
        View view = this.getView();
        if (view == null)
        {
            return false;
        }

        // Focusables in touch mode, in the order the view system returns them; the first enabled,
        // visible EditText becomes the candidate.
        ArrayList<View> children = this.getView().getFocusables(View.FOCUSABLES_TOUCH_MODE);

        View firstEditText = null;

        for (int i = 0, size = children.size(); i < size; i++) {
            View child = children.get(i);
            if (child instanceof EditText && child.isEnabled() && child.getVisibility() == View.VISIBLE) {
                firstEditText = child;
                break;
            }
        }

        // True only when a field was found and auto focus is on.
        boolean fieldFocused = false;

        if (firstEditText != null && isAutoFocusOnField()) {
            firstEditText.requestFocus();
            fieldFocused = true;
        }

        // The keyboard is shown for the field even without auto focus; it is hidden when there is
        // no field or the keyboard bit is off.
        if (firstEditText != null && shouldShowKeyboard()) {
            showSoftKeyboard(firstEditText);
        }
        else {
            hideSoftKeyboard();
        }

        return fieldFocused;
    }

    protected void showSoftKeyboard(View viewForKeyboard) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            );
            // SHOW_IMPLICIT is a soft request, which the system may ignore when the user did not
            // ask for input.
            inputMethodManager.showSoftInput(viewForKeyboard, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideSoftKeyboard() {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            );
            View view = getView();
            if (view != null) {
                // Hiding needs the fragment view's window token, so nothing is hidden without a
                // view.
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        0
                );
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int stringResourceId) {
        setTitle(getResourceString(stringResourceId));
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSubtitle(int stringResourceId) {
        setSubtitle(getResourceString(stringResourceId));
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setInputMode(int mode) {
        inputMode = mode;
    }

    public boolean isAutoFocusOnField() {
        // E.g. inputMode 3 gives 3 & 1 == 1, so true, while inputMode 2 gives 0, so false.
        return (inputMode & AUTO_FOCUS_ON) == AUTO_FOCUS_ON;
    }

    public boolean shouldShowKeyboard() {
        // E.g. inputMode 3 gives 3 & 2 == 2, so true, while inputMode 1 gives 0, so false.
        return (inputMode & KEYBOARD_ON) == KEYBOARD_ON;
    }

    public void toast(String message) {
        if (activity != null) {
            activity.toast(message);
        }
    }

    public void toast(int messageId) {
        if (activity != null) {
            activity.toast(messageId);
        }
    }

    public void toastError(String message) {
        if (activity != null) {
            activity.toastError(message);
        }
    }

    public void toastError(int messageId) {
        if (activity != null) {
            activity.toastError(messageId);
        }
    }

    private void showWaiting() {
        if (activity != null) {
            activity.showWaiting();
        }
    }

    private void showWaiting(String message) {
        if (activity != null) {
            activity.showWaiting(message);
        }
    }

    private void dismissWaiting() {
        if (activity != null) {
            activity.dismissWaiting();
        }
    }

    public void setInteractionId(int interactionId) {
        this.interactionId = interactionId;
    }

    public int getInteractionId() {
        return this.interactionId;
    }

    protected void requestAction(int actionId) {
        // Needs an attached listener; the request carries this fragment's interactionId.
        listener.onActionRequest(interactionId, actionId);
    }


    /**
     * Returning true tells the host the press was consumed; the default false lets the host go
     * back.
     */
    public boolean onBackPressed(){return false;}

    @NonNull @Contract("_ -> !null")
    protected static SyrodorFragment.InteractionData makeSuccessData(int code) {
        return makeSuccessData(code, "");
    }

    @NonNull @Contract("_, _ -> !null")
    protected static SyrodorFragment.InteractionData makeSuccessData(int code, String message) {
        // Success and failure data differ only in type, and each gets a fresh empty Bundle.
        return new SyrodorFragment.InteractionData(SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS, code, message);
    }

    @NonNull @Contract("_ -> !null")
    protected static SyrodorFragment.InteractionData makeFailureData(int code) {
        return makeFailureData(code, "");
    }

    @NonNull @Contract("_, _ -> !null")
    protected static SyrodorFragment.InteractionData makeFailureData(int code, String message) {
        return new SyrodorFragment.InteractionData(SyrodorFragment.INTERACTION_DATA_TYPE_ERROR, code, message);
    }




    //region Inter fragment Communications
    @Nullable
    protected Bundle getSharedData() {
        // Null when no listener is attached or when the host returns none.
        return this.listener != null ? this.listener.getSharedData() : null;
    }

    //endregion


    protected void onSharedDataUpdated() {

    }

    public void setKeyboardVisibility() { }




}
