package pro.theboard.common.cards.generator

/**
 * Receives card submit requests; all parameters have defaults, so a bare call means BUILD with id
 * -1.
 */
interface ContentObserver {

    fun submitCardAction(action: SubmitAction = SubmitAction.BUILD, id: Int = -1, contentType: String = "")
}
