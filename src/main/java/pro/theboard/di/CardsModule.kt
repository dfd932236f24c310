/*
 * Wires the cards stack as singletons in one module: an api service built with a connectivity
 * interceptor, a data source and a repository, each constructed when first requested.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.CardsDataSource
import pro.theboard.network.data.store.CardsDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror

object CardsModule {
    /**
     * allowSilentOverride lets these bindings replace earlier ones for the same types without an
     * explicit override flag.
     */
    operator fun invoke() = Kodein.Module(name = "cards_module", allowSilentOverride = true) {
        // With no type argument, bind() takes the bound type from the singleton's result, here
        // BoardCardsApiService.
        bind() from singleton { BoardCardsApiService(instance<ConnectivityIntercepror>()) }
        bind<CardsDataSource>() with singleton {
            CardsDataSourceImpl(instance())
        }
        bind<CardsRepository>() with singleton {
            CardsRepositoryImpl(
                instance()
            )
        }
    }
}
