package pro.theboard.network.data.models.cards.controls

/**
 *  абстрактный класс control, который является командой.
 */
abstract class Control {
    /**
     * Each subclass fixes its own default type, so the type alone does not tell which Parcelable
     * class to rebuild.
     */
    abstract val type: ControlType
    abstract val title: String?
}
