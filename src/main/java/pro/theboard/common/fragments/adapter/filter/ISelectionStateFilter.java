package pro.theboard.common.fragments.adapter.filter;

/**
 * Interface for managing the selected state of items in an Adapter.
 */
public interface ISelectionStateFilter {
    /**
     * Sets 'check' state to each item in Adapter
     */
    void checkAll();

    /**
     * Sets 'uncheck' state to each item in Adapter
     */
    void checkOutAll();

    /**
     * Sets selected state to item on position
     *
     * @param position - position of item in Adapter to change selected state
     * @param selected - value of select state to replace
     */
    void setItemState(int position, boolean selected);

    /**
     * Inverses of the current state of item in Adapter on certain position
     *
     * @param position - position of item to change selected state to opposite
     */
    void inversePositionState(int position);

    /**
     * Gets count of all selected items in current Adapter
     *
     * @return count of only selected items
     */
    int getSelectedCount();

    /**
     * @return true in case if all items in Adapter are selected, else false
     */
    boolean isSelectedAll();
}
