/*
 * Requests a page of feedback by start position, limit and newest id.
 */
package pro.theboard.common.fragments.feedback

interface IFeedDataObservable {
    fun getFeedbackList(startPosition: Int, limit: Int, newestId: Int)
}
