/*
 * Gives Stetho's dumpapp a copy of its default plugins, built for the running BoardApp instance.
 */
package pro.theboard

import com.facebook.stetho.DumperPluginsProvider
import com.facebook.stetho.Stetho
import com.facebook.stetho.dumpapp.DumperPlugin

import java.util.ArrayList

internal object StethoDumperPluginsProvider : DumperPluginsProvider {

    override fun get(): Iterable<DumperPlugin> {
        val plugins = ArrayList<DumperPlugin>()
        // BoardApp.instance is set only once the application object has been constructed.
        for (element in Stetho.defaultDumperPluginsProvider(BoardApp.instance).get()) {
            plugins.add(element)
        }
        return plugins
    }
}
