package pro.theboard.common.cards.list

import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.Category

/**
 * Category is rebuilt from the name alone, so any other category fields do not survive a round
 * trip.
 */
fun CardsAdapter.CardWrapper.convertIntoCard(): Card {
    return Card(
        canBeSaved = this.canBeSaved,
        canBeShared = this.canBeShared,
        category = Category(name = this.category),
        description = this.description,
        id = this.id,
        mandatoryToResponse = this.mandatoryToResponse,
        periodEnd = this.periodEnd,
        periodStart = this.periodStart,
        seen = this.seen,
        title = this.title,
        type = this.type,
        contentBlocks = this.contentBlocks,
        controls = this.controls,
        results = this.results,
        imageContent = this.imagesBlocks,
        videoContent = this.videoBlocks
    )
}

/**
 * A null category becomes a null name; imagesBlocks and videoBlocks map to imageContent and
 * videoContent.
 */
fun Card.convertForCardAdapter(): CardsAdapter.CardWrapper {
    return CardsAdapter.CardWrapper(
            title = this.title,
            periodEnd = this.periodEnd,
            description = this.description,
            id = this.id,
            mandatoryToResponse = this.mandatoryToResponse,
            seen = this.seen,
            periodStart = this.periodStart,
            type = this.type,
            contentBlocks = this.contentBlocks,
            controls = this.controls,
            results = this.results,
            canBeSaved = this.canBeSaved,
            canBeShared = this.canBeShared,
            category = this.category?.name,
            imagesBlocks = this.imageContent,
            videoBlocks = this.videoContent
    )
}
