/*
 * Registers lazily created singletons for the profile page in one Kodein module: two API services,
 * plus profile and authentication data sources and repositories. Each object gets one constructor
 * dependency through instance(), which Kodein resolves by that parameter's type when the object is
 * first retrieved.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.BoardAuthentificationApiService
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepositoryImpl
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.store.BoardAuthentificationDataSource
import pro.theboard.network.data.store.BoardAuthentificationDataSourceImpl
import pro.theboard.network.data.store.BoardProfileDataSource
import pro.theboard.network.data.store.BoardProfileDataSourceImpl

object ProfileMainModule {

    /**
     * The operator lets callers write ProfileMainModule(); each call builds a new Module value.
     */
    operator fun invoke() = Kodein.Module(name = "main_profile_page") {
        // Without a type argument the binding is keyed by the concrete class the lambda returns.
        bind() from singleton {
            BoardAuthentificationApiService(instance())
        }
        bind() from singleton {
            ApplicationConfigApiService(instance())
        }
        // Keyed by the interface, so injection points must request BoardProfileDataSource rather
        // than the Impl class.
        bind<BoardProfileDataSource>() with singleton {
            BoardProfileDataSourceImpl(instance())
        }

        bind<BoardProfileRepository>() with singleton {
            BoardProfileRepositoryImpl(instance())
        }

        bind<BoardAuthentificationDataSource>() with singleton {
            BoardAuthentificationDataSourceImpl(instance())
        }
        bind<BoardAuthentificationRepository>() with singleton {
            BoardAuthentificationRepositoryImpl(instance())
        }
    }
}
