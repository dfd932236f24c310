/*
 * Wires the hub page's data stack into a Kodein module: API services feed data sources, which feed
 * repositories, which feed HubViewModelFactory. Each source and repository is a singleton,
 * resolved lazily on first request, so one chain is shared across all users of the container. Only
 * RssDataStore and the factory are providers and are rebuilt on every retrieval.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton
import org.kodein.di.generic.with
import pro.theboard.common.home.HubViewModelFactory
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.BoardRSSRepository
import pro.theboard.network.data.repositories.BoardRSSRepositoryImpl
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSource
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.CardsDataSource
import pro.theboard.network.data.store.CardsDataSourceImpl
import pro.theboard.network.data.store.RSSDataSource
import pro.theboard.network.data.store.RSSDataSourceImpl
import pro.theboard.network.data.store.RssDataStore
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.storage.db.dao.RssRealmDAO

object HubModule {
    /**
     * The invoke operator lets callers write HubModule(), building a fresh module each time;
     * allowSilentOverride lets bindings here replace earlier ones in the container.
     */
    operator fun invoke(): Kodein.Module = Kodein.Module(name = "hub_page", allowSilentOverride = true) {
        // overrides = true marks this binding as replacing an existing BoardCardsApiService
        // binding.
        bind<BoardCardsApiService>(overrides = true) with
                singleton { BoardCardsApiService(instance<ConnectivityIntercepror>()) }

        // bind() from takes its bound type from the singleton's result, so this registers
        // BoardRSSApiService.
        bind() from
                singleton { BoardRSSApiService(instance<ConnectivityIntercepror>()) }

        // As a provider, every request for RssDataStore constructs a new RssRealmDAO instance.
        bind<RssDataStore>() with provider { RssRealmDAO() }

        // Sources
        bind<ApplicationConfigDataSource>() with singleton {
            val service: ApplicationConfigApiService = instance()
            ApplicationConfigDataSourceImpl(service)
        }
        bind<CardsDataSource>() with singleton {
            val service: BoardCardsApiService = instance()
            CardsDataSourceImpl(service)
        }
        bind<RSSDataSource>() with singleton {
            val service: BoardRSSApiService = instance()
            // This block runs once for the singleton, so the source keeps the single store it got
            // here.
            val store: RssDataStore = instance()
            RSSDataSourceImpl(service, store)
        }
        // Repositories
        bind<ApplicationConfigRepository>() with singleton {
            val source: ApplicationConfigDataSource = instance()
            ApplicationConfigRepositoryImpl(source)
        }
        bind<CardsRepository>() with singleton {
            val source: CardsDataSource = instance()
            CardsRepositoryImpl(source)
        }
        bind<BoardRSSRepository>() with singleton {
            val source: RSSDataSource = instance()
            BoardRSSRepositoryImpl(source)
        }
        // ViewModelFactory
        bind() from provider {
            HubViewModelFactory(
                instance(),
                instance(),
                instance()
            )
        }
    }
}
