/*
 * Registers the board profile data source and the repository built on it as singletons, created on
 * first request and shared within the container. The repository receives the data source through
 * instance(), so requesting the repository builds both.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.store.BoardProfileDataSource
import pro.theboard.network.data.store.BoardProfileDataSourceImpl

object AccessGroupsModule {
    operator fun invoke() =
        Kodein.Module(name = "access_group", allowSilentOverride = true) {
            // Marked as overriding, so it can replace a data source binding of the same type
            // declared elsewhere.
            bind<BoardProfileDataSource>(overrides = true) with singleton {
                BoardProfileDataSourceImpl(apiService = instance())
            }
            bind<BoardProfileRepository>() with singleton {
                BoardProfileRepositoryImpl(
                    dataSource = instance()
                )
            }
        }
}
