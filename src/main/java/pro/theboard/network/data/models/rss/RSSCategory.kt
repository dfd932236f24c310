/*
 * An RSS category whose equality and hash use only the name, so the mutable selection flag never
 * changes set or map lookups.
 */
package pro.theboard.network.data.models.rss

data class RSSCategory(val name: String?, var isSelected: Boolean) {

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        // Two categories with null names count as equal, because the nullable-string equals treats
        // null as equal to null.
        return other != null && other is RSSCategory && name.equals(other.name)
    }

    override fun toString(): String {
        return name ?: ""
    }
}
