package my.library.ui;

/**
 * Callbacks from SearchText.
 */
public interface SearchTextListener {

    /**
     * called after each change of the text, with the whole new text
     *
     * @param searchPattern the new text
     */
    void onPatternChanged(String searchPattern);

    /**
     * called when the user presses backspace while the field is empty
     */
    void onDelWhenEmpty();
}
