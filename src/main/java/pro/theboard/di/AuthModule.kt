/*
 * Builds a Kodein module named auth_module with two singleton bindings, each created on first
 * retrieval and then reused within the container.
 */
package pro.theboard.di

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import pro.theboard.network.data.api.BoardAuthentificationApiService
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepositoryImpl
import pro.theboard.network.data.store.BoardAuthentificationDataSource
import pro.theboard.network.data.store.BoardAuthentificationDataSourceImpl

object AuthModule {
    operator fun invoke() = Kodein.Module(name = "auth_module") {

        bind<BoardAuthentificationDataSource>() with singleton {
            // The api service is not bound here, so another module in the same container must
            // supply it.
            BoardAuthentificationDataSourceImpl(instance<BoardAuthentificationApiService>())
        }
        bind<BoardAuthentificationRepository>() with singleton {
            // The argument type is inferred from the constructor parameter.
            BoardAuthentificationRepositoryImpl(instance())
        }
    }
}
