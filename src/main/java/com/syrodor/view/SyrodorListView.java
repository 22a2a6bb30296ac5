package com.syrodor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The context must be a SyrodorActivity, since every constructor casts it. Any other context
 * throws ClassCastException at inflation.
 */
public class SyrodorListView extends ListView {
    SyrodorActivity activity;


    public SyrodorListView(Context context) {
        super(context);
        activity = (SyrodorActivity) context;
    }

    public SyrodorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (SyrodorActivity) context;
    }

    public SyrodorListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (SyrodorActivity) context;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

}
