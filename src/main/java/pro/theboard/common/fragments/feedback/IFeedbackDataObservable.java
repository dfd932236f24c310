/*
 * Requests one page of feedback by offset and limit, or a reload.
 */
package pro.theboard.common.fragments.feedback;

public interface IFeedbackDataObservable {

    void getFeedbackList(int offset, int limit);

    void refreshFeedbackList();

}
