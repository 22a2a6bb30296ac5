package my.library.ui;

import java.util.ArrayList;

/**
 * Callbacks from MultiChipsPicker. On backspace removal, onRemoveSelected or onRemoveLast fires
 * first, then onSelectedListChanged.
 */
public interface MultiChipsPickerListener {

    /**
     * called when there is a changes on list content (add, remove, selected changes)
     *
     */
    void onListChanged();

    /**
     * called when user remove selected items. it will send all removed items
     *
     * @param removedItems  the removed items
     */
    void onRemoveSelected(ArrayList<Selectable> removedItems);

    /**
     * called when search pattern changed
     *
     * @param newSearchPattern  the new search pattern
     */
    void onPatternChanged(String newSearchPattern);

    /**
     * called when the selection changes or items are removed
     *
     */
    void onSelectedListChanged();

    /**
     * called when user removes the last item.
     *
     * @param removedItem   the removed item
     */
    void onRemoveLast(Selectable removedItem);
}
