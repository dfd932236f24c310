/*
 * Deletes every object in this Realm inside one write transaction.
 */
package pro.theboard.utils.extensions

import io.realm.Realm

fun Realm.dropDatabase() {
    beginTransaction()
    this.deleteAll()
    commitTransaction()
}
