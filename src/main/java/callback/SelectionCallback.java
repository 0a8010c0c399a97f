package callback;

/**
 * Told by a selectable grid adapter how many of its items are selected now.
 */
public interface SelectionCallback {

    void updateSelectionCount(int count);
}
