/*
 * Feedback-screen actions; AnaliticsEventHelper logs each as an Answers event with no attributes.
 */
package pro.theboard.analitics

interface FeedbackEvents {
    fun feedbackButtonClick()
    fun feedbackListOpened()
    fun feedbackListClicked()
    fun feedbackMapOpened()
    fun feedbackMapClicked()
}
