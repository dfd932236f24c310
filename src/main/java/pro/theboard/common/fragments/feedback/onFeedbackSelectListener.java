/*
 * Callbacks fired when the host's list or map tab is selected.
 */
package pro.theboard.common.fragments.feedback;

public interface onFeedbackSelectListener {

    void onListTabSelected();

    void onMapTabSelected();


}
