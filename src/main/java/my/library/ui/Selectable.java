package my.library.ui;

/**
 * An item that carries its own selected flag, as MultiSelectArrayAdapter expects.
 */
public interface Selectable {

    void select(boolean select);

    boolean isSelected();

    /**
     * Flips the flag and returns the new state.
     */
    boolean toggleSelect();
}
