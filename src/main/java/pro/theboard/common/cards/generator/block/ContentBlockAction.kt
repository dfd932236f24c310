/*
 * Enumerates six content block actions: camera, gallery, hide, show, deactivate and activate.
 */
package pro.theboard.common.cards.generator.block

enum class ContentBlockAction {
    CAMERA,
    GALLERY,
    HIDE,
    SHOW,
    DEACTIVATE,
    ACTIVATE
}
