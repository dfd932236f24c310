/*
 * Contract that turns a content type into a layout resource id.
 */
package pro.theboard.common.cards.generator.layout

import pro.theboard.network.data.models.cards.content.ContentType

interface LayoutCreator {
    fun deliverLayoutResource(type: ContentType): Int
}
