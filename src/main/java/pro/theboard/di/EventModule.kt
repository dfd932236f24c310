/*
 * Builds a Kodein module named "events" that chains the event network layer: the API service gets
 * a connectivity interceptor, the data source wraps one injected value, and the repository wraps
 * another.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

import pro.theboard.common.events.details.EventViewModelFactory
import pro.theboard.network.data.api.EventsApiService
import pro.theboard.network.data.repositories.EventRepository
import pro.theboard.network.data.repositories.EventRepositoryImpl
import pro.theboard.network.data.store.EventsDataSource
import pro.theboard.network.data.store.EventsDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror

object EventModule {

    operator fun invoke() = Kodein.Module("events") {
        // ConnectivityIntercepror is not bound here, so it must come from another module in the
        // same container.
        bind() from singleton { EventsApiService(instance<ConnectivityIntercepror>()) }
        bind<EventsDataSource>() with singleton { EventsDataSourceImpl(instance()) }
        bind<EventRepository>() with singleton { EventRepositoryImpl(instance()) }
        // Unlike the singletons above, provider builds a new factory on every retrieval.
        bind() from provider { EventViewModelFactory(instance()) }
    }

}
