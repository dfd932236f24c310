/*
 * Empty open class that ContentBlock.data is typed to, so subclasses supply the payload.
 */
package pro.theboard.network.data.models.cards.content

open class DataBaseContent {}
