/*
 * Builds the authentication and application-config API services and layers the config data source
 * and repository on them, all as singletons created on first use. Each dependency, including the
 * API services' connectivity interceptor, is resolved by type from the container.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.BoardAuthentificationApiService
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSource
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl

object ApplicationConfigModule {
    operator fun invoke() =
        Kodein.Module(name = "app_config") {
            // The bound type is inferred from the created class, so these services resolve by
            // their concrete classes rather than by an interface.
            bind() from singleton {
                BoardAuthentificationApiService(
                    connectivityIntercepror = instance()
                )
            }
            bind() from singleton {
                ApplicationConfigApiService(
                    connectivityInterceptor = instance()
                )
            }

            bind<ApplicationConfigDataSource>() with singleton {
                ApplicationConfigDataSourceImpl(
                    apiBoardService = instance()
                )
            }
            bind<ApplicationConfigRepository>() with singleton {
                ApplicationConfigRepositoryImpl(
                    dataSource = instance()
                )
            }

        }
}
