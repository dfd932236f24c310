/*
 * An access group record whose defaults (id -1, null name) allow building it without arguments.
 */
package pro.theboard.network.data.models.profile

data class AccessGroup(
        val id: Int = -1,
        val name: String? = null
) {
    companion object {
        const val TAG = "access_group"
    }
}
