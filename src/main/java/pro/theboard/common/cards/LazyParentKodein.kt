/*
 * Adapts a Lazy Kodein to a function, so the parent container is only initialised when the builder
 * first invokes it.
 */
package pro.theboard.common.cards

import org.kodein.di.Kodein

internal class LazyParentKodein(
        private val parentKodein: Lazy<Kodein>
) : () -> Kodein {
    override fun invoke(): Kodein {
        return parentKodein.value;
    }
}
