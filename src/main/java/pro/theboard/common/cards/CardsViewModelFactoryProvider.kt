/*
 * Kodein calls this for each factory request. It resolves the untagged CardsRepository binding and
 * wraps it in a new CardsViewModelFactory.
 */
package pro.theboard.common.cards

import org.kodein.di.TT
import org.kodein.di.bindings.NoArgBindingKodein
import pro.theboard.network.data.repositories.CardsRepository

internal object CardsViewModelFactoryProvider : (NoArgBindingKodein<Any?>) -> CardsViewModelFactory {
    override fun invoke(kodein: NoArgBindingKodein<Any?>): CardsViewModelFactory {
        val repository: CardsRepository = kodein.dkodein.Instance(TT(CardsRepositoryType()), null)
        return CardsViewModelFactory(repository)
    }
}
