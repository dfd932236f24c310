/*
 * Builds a Kodein module named "hub_page" that binds the board profile data source and repository
 * as singletons, so each is created once on first request and then shared.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.store.BoardProfileDataSource
import pro.theboard.network.data.store.BoardProfileDataSourceImpl

object ProfileHubModule {

    operator fun invoke() = Kodein.Module("hub_page") {
        bind<BoardProfileDataSource>() with singleton {
            // ProfileApiService is not bound in this module and must come from another module in
            // the container.
            BoardProfileDataSourceImpl(instance<ProfileApiService>())
        }
        bind<BoardProfileRepository>() with singleton {
            // The argument is resolved from the constructor's parameter type.
            BoardProfileRepositoryImpl(instance())
        }
    }
}
