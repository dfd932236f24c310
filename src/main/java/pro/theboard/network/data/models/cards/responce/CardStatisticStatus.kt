package pro.theboard.network.data.models.cards.responce

/**
 *  возможные статусы карточки на устройстве пользователя
 *  INSTANT- сразу;
 *  NEVER- ни когда;
 *  PENDING- задержать.
 *
 */
enum class CardStatisticStatus{
    /**
     * These names are stored in parcels by CardResponse, so renaming one breaks reading.
     */
    INSTANT, NEVER, PENDING
}
