package pro.theboard

import android.content.Context
import com.google.android.libraries.places.api.Places
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.storage.Account
import pro.theboard.storage.ApplicationSettings
import pro.theboard.storage.BaseAccount
import pro.theboard.utils.logs.CrashReportingTree
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class BoardAppTest {

    @Test
    fun appStartsFromTheManifestAndSetsUpItsServices() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BoardApp)
        app as BoardApp

        // The account reads what its storage holds.
        app.getSharedPreferences("pro.theboard.hyvinka_user_data", Context.MODE_PRIVATE).edit()
                .putString("pro.theboard.hyvinka_application_language", "fi").commit()
        assertEquals("fi", Account.getAccountSettings().language)

        assertTrue(Timber.forest().any { it is CrashReportingTree })
        assertTrue(Places.isInitialized())
        assertNotNull(Realm.getDefaultInstance())

        // The Kodein graph resolves every binding it declares.
        val kodein = app.kodein.direct
        assertNotNull(kodein.instance<ProfileApiService>())
        assertNotNull(kodein.instance<GamificationApiService>())
        assertTrue(kodein.instance<BaseAccount>() === Account.getUserProfile())
        assertTrue(kodein.instance<ApplicationSettings>() === Account.getAccountSettings())
    }
}
