/*
 * Builds a Lazy that holds a not-yet-started GlobalScope coroutine; the block runs only once the
 * Deferred is awaited or started.
 */
package pro.theboard.network.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

fun <T> lazyDeferred(block: suspend CoroutineScope.() -> T): Lazy<Deferred<T>> {
    return lazy {
        GlobalScope.async(start = CoroutineStart.LAZY) {
            block()
        }
    }
}
