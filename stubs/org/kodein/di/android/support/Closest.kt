// Stand-in for Kodein-DI android-support (not served here): kodein()/closestKodein() for support-library Fragments,
// finding the closest Kodein in the nearest KodeinAware parent fragment, else through the activity's context
// (via android-core's closestKodein(Context)).
package org.kodein.di.android.support

import android.support.v4.app.Fragment
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.KodeinPropertyDelegateProvider
import kotlin.reflect.KProperty

private class FragmentKodeinPropertyDelegateProvider(private val fragment: Fragment) : KodeinPropertyDelegateProvider<Any?> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>?): Lazy<Kodein> = lazy {
        var parent: Fragment? = fragment.parentFragment
        while (parent != null) {
            if (parent is KodeinAware && parent !== thisRef) {
                return@lazy parent.kodein
            }
            parent = parent.parentFragment
        }
        org.kodein.di.android.closestKodein(fragment.requireActivity()).provideDelegate(thisRef, property).value
    }
}

/** The Kodein of the closest KodeinAware parent fragment, else of the activity / application. */
fun Fragment.closestKodein(): KodeinPropertyDelegateProvider<Any?> = FragmentKodeinPropertyDelegateProvider(this)

/** Same as [closestKodein]. */
fun Fragment.kodein(): KodeinPropertyDelegateProvider<Any?> = closestKodein()
