/*
 * An ArrayAdapter of Selectable items with helpers to select, count, list and remove items by
 * selection; the selection state lives in the items themselves. The select methods do not notify
 * observers, so callers must call notifyDataSetChanged afterwards, as MultiChipsPicker does.
 */
package my.library.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class MultiSelectArrayAdapter<T extends Selectable> extends ArrayAdapter<T>{

    public MultiSelectArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public void select(int pos, boolean select) {
        Selectable item = getItem(pos);
        if (item != null) {
            item.select(select);
        }
    }

    public void toggleSelect(int pos) {
        Selectable item = getItem(pos);
        if (item != null) {
            item.toggleSelect();
        }
    }

    public boolean isSelected(int position) {
        Selectable item = getItem(position);
        return (item != null) && item.isSelected();
    }

    public int getSelectedCount() {
        // Walks every item, so the cost grows with the item count.
        int ret = 0;
        int length = getCount();
        for (int i = 0; i < length; i++) {
            Selectable item = getItem(i);
            if (item != null && item.isSelected()) {
                ret++;
            }
        }
        return ret;
    }

    @NonNull
    public ArrayList<T> getSelectedList() {
        ArrayList<T> ret = new ArrayList<>();
        int length = getCount();
        for (int i = 0; i < length; i++) {
            T item = getItem(i);
            if (item != null && item.isSelected()) {
                ret.add(item);
            }
        }
        return ret;
    }

    public void removeSelected() {
        // Iterates over a separate list, so removing from the adapter does not disturb the loop;
        // each remove notifies observers by default.
        for (T item : getSelectedList()) {
            remove(item);
        }
    }

    public void removeLast() {
        // Does nothing on an empty adapter.
        if (getCount() > 0) {
            T last = getItem(getCount() - 1);
            remove(last);
        }
    }
}
