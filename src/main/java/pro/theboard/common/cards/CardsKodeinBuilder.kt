/*
 * Builds a Kodein container by extending a parent container, importing CardsModule, and binding a
 * provider for the cards view model factory.
 */
package pro.theboard.common.cards

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Provider
import pro.theboard.di.CardsModule

internal class CardsKodeinBuilder (
        private val parentKodein: () -> Kodein,
        private val copy: Copy
) : (Kodein.MainBuilder) -> Unit {
    override fun invoke(kodein: Kodein.MainBuilder) {
        kodein.extend(parentKodein(), copy = copy)
        // This import comes after extend and allows overrides, so CardsModule bindings replace
        // same-typed bindings inherited from the parent.
        kodein.import(CardsModule(), allowOverride = true)
        kodein.Bind() from Provider(kodein.contextType, TT(CardsViewModelFactoryType()), CardsViewModelFactoryProvider)
    }
}
