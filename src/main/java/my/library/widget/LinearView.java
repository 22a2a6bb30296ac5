package my.library.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A short list of item views kept in a LinearLayout, for lists too small to need an adapter view.
 * Subclasses make and fill the item views; the items and their views are kept in adding order.
 */
public abstract class LinearView {

    protected Context context;
    @Nullable
    private LinearLayout layout;

    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<View> views = new ArrayList<>();

    public LinearView(Context context, @Nullable LinearLayout parent) {
        this.context = context;
        this.layout = parent;
    }

    /**
     * Must be set before add, which appends to this layout.
     */
    public void setLayout(@Nullable LinearLayout layout) {
        this.layout = layout;
    }

    public void add(Object item) {
        View view = createView(item);
        bindView(view, item);
        items.add(item);
        views.add(view);
        if (layout != null) {
            layout.addView(view);
        }
    }

    public abstract View createView(Object item);

    public abstract void bindView(@NonNull View view, Object item);

    /**
     * Binds every item view to its item again, for example after a selection change.
     */
    public void updateAllViews() {
        for (int i = 0; i < views.size(); i++) {
            bindView(views.get(i), items.get(i));
        }
    }
}
