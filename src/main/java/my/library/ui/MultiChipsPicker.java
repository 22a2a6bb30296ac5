/*
 * A scrolling chip input: a FlowLayout holds one chip view per adapter item, followed by a
 * SearchText that stays the last child. A DataSetObserver on the adapter re-syncs the chip views
 * whenever the data changes, reusing existing views where the adapter allows. Tapping a chip
 * toggles its item's selection. Pressing delete in an empty search field removes the selected
 * items, or the last item when none is selected. Pattern edits and these changes are reported to
 * an optional MultiChipsPickerListener.
 */
package my.library.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class MultiChipsPicker extends ScrollView implements SearchTextListener {

    private final String LOG_TAG = getClass().getSimpleName();

    private FlowLayout list;
    private SearchText pattern;
    private String hint;

    private MultiSelectArrayAdapter adapter;
    @Nullable
    private MultiChipsPickerListener multiChipsPickerListener;


    public MultiChipsPicker(Context context) {
        this(context, null);
    }

    public MultiChipsPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiChipsPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        multiChipsPickerListener = null;

        list = new FlowLayout(getContext());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.FILL_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        list.setLayoutParams(params);
        // Taps on the empty part of the flow count as clicks on the picker itself.
        list.setOnClickListener(onClick);

        pattern = new SearchText(getContext());
        pattern.setSearchTextListener(this);
        pattern.setInputType(InputType.TYPE_CLASS_TEXT);
        pattern.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        pattern.setPadding(18, 18, 18,18);
        pattern.setClickable(true);
        pattern.setMinWidth(40);

        // The search field is added before any chip, so it is the last child; chips are later
        // inserted at indexes ahead of it.
        list.addView(pattern);

        addView(list);
    }

    @NonNull
    private OnClickListener onChipsClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns -1 for a view that is no longer among the chips.
            int position = findChipsPosition(v);
            if (position != -1) {
                adapter.toggleSelect(position);
                // Notifying runs the observer, so every chip is rebound through onDataSetChanged.
                adapter.notifyDataSetChanged();
                if (multiChipsPickerListener != null) {
                    multiChipsPickerListener.onSelectedListChanged();
                }
            }
            // Fires the picker's own click listener for chip taps as well.
            performClick();
        }
    };

    @NonNull
    private OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            performClick();
        }
    };

    @NonNull
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            onDataSetInvalidate();
        }
    };

    public View getSearchPatternView() {
        return pattern;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests go to the search field; pattern is null only before init has run.
        if (pattern != null) {
            return pattern.requestFocus();
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    public void setAdapter(MultiSelectArrayAdapter adapter) {
        if (this.adapter != null) {
            // Detaching from the old adapter stops its changes from touching these chips.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
            if (this.adapter.getCount() > 0) {
                this.adapter.notifyDataSetChanged();
            }
        }

        // With a null adapter, onDataSetChanged removes every chip and shows the hint.
        onDataSetChanged();
    }

    public void setSearchPattern(@NonNull String searchPattern) {
        pattern.setText(searchPattern);
        pattern.setSelection(searchPattern.length());
    }

    public void setHint(String hint) {
        this.hint = hint;
        pattern.setHint(hint);
    }

    public void setSearchPatternFilter(InputFilter[] filter) {
        pattern.setFilters(filter);
    }

    public void resetPattern() {
        pattern.reset();
    }

    public void setPatternEditable(boolean enabled) {
        pattern.setEnabled(enabled);
    }

    public boolean isPatternEditable() {
        return pattern.isEnabled();
    }

    public void setMultiChipsPickerListener(MultiChipsPickerListener listener) {
        this.multiChipsPickerListener = listener;
    }

    @Override
    public void onPatternChanged(String searchPattern) {
        if (multiChipsPickerListener != null) {
            multiChipsPickerListener.onPatternChanged(searchPattern);
        }

    }

    @Override
    public void onDelWhenEmpty() {
        ArrayList<Selectable> selectedList;
        // An adapter must be set before delete is pressed.
        if (adapter.getSelectedCount() > 0) {
            // The list is taken before removal, since the removed items are no longer in the
            // adapter afterwards.
            selectedList = adapter.getSelectedList();
            adapter.removeSelected();

            if (multiChipsPickerListener != null) {
                multiChipsPickerListener.onRemoveSelected(selectedList);
            }
        } else {
            Selectable lastItem = null;
            if (adapter.getCount() > 0) {
                lastItem = (Selectable) adapter.getItem(adapter.getCount() - 1);
            }

            // Removing items through ArrayAdapter notifies the observer by default, which drops
            // the matching chip views. With no items this does nothing and onRemoveLast is
            // skipped, yet onSelectedListChanged still fires.
            adapter.removeLast();

            if (lastItem != null && multiChipsPickerListener != null) {
                multiChipsPickerListener.onRemoveLast(lastItem);
            }
        }

        if (multiChipsPickerListener != null) {
            multiChipsPickerListener.onSelectedListChanged();
        }
    }

    private void onDataSetChanged() {
        // Example: 5 chips and 3 items remove the first 2 chip views, then rebind chips 0 to 2; 2
        // chips and 4 items rebind 0 and 1, then add new chips at 2 and 3, just before the search
        // field.
        final int adapterPos = adapter != null ? adapter.getCount() : 0;
        // the last child is the search pattern, so it is not counted as a chip
        int listPos = list.getChildCount() - 1;

        // The hint shows only while there are no items.
        pattern.setHint(adapterPos > 0 ? "" : hint);

        int i = 0;
        if (listPos > adapterPos) {
            list.removeViews(0, listPos - adapterPos);
            listPos = adapterPos;
        }

        for (; i < listPos; i++) {
            final View prevChips = list.getChildAt(i);
            // Passing the old chip as the convert view lets the adapter reuse it; if a different
            // view comes back, it replaces the old one at the same index.
            final View curChips = adapter.getView(i, prevChips, list);
            addOnClickListener(curChips);
            if (prevChips != curChips) {
                list.removeViewAt(i);
                list.addView(curChips, i);
            }
        }

        for (; i < adapterPos; i++) {
            final View curChips = adapter.getView(i, null, list);
            addOnClickListener(curChips);
            list.addView(curChips, i);
        }

        if (multiChipsPickerListener != null) {
            multiChipsPickerListener.onListChanged();
        }
    }

    private void onDataSetInvalidate() {
    }

    private void addOnClickListener(@NonNull View view) {
        view.setOnClickListener(onChipsClick);
    }

    private int findChipsPosition(View chips) {
        // The last child, the search field, is left out of the search.
        for (int i = 0, len = list.getChildCount() - 1; i < len; i++) {
            View v = list.getChildAt(i);
            if (v == chips) {
                return i;
            }
        }
        return -1;
    }

}
