/*
 * Builds the RSS details screen's dependency container as a function applied to a Kodein builder.
 * It first inherits the parent container, then adds the API service, DAO, data source, repository
 * and view-model factory. Every binding resolves its constructor arguments by type through
 * instance(), from these bindings or from the inherited ones.
 */
package pro.theboard.common.home.rss.details

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.repositories.BoardRSSRepository
import pro.theboard.network.data.repositories.BoardRSSRepositoryImpl
import pro.theboard.network.data.store.RSSDataSource
import pro.theboard.network.data.store.RSSDataSourceImpl
import pro.theboard.storage.db.dao.RssRealmDAO

internal class RssDetailsKodeinBuilder(
        private val parentKodein: () -> Kodein,
        private val copy: Copy
) : (Kodein.MainBuilder) -> Unit {

    override fun invoke(mainBuilder: Kodein.MainBuilder) {
        with(mainBuilder) {
            // The copy argument decides which parent bindings are copied into this container
            // instead of being reached through the parent.
            extend(parentKodein(), copy = copy)
            bind() from singleton {
                BoardRSSApiService(instance())
            }
            // A provider builds a new DAO on every request, while each singleton is built once per
            // container.
            bind() from provider {
                RssRealmDAO()
            }
            // The two constructor arguments are resolved from the bindings here or from the
            // parent.
            bind<RSSDataSource>() with singleton {
                RSSDataSourceImpl(instance(), instance())
            }
            bind<BoardRSSRepository>() with singleton {
                BoardRSSRepositoryImpl(instance())
            }
            bind() from provider {
                RSSDetailsViewModelFactory(instance(), instance())
            }
        }
    }
}
