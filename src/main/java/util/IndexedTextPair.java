package util;

/**
 * A text together with its index in the list it was found in.
 */
public class IndexedTextPair {
    public final int index;
    public final String text;

    public IndexedTextPair(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
