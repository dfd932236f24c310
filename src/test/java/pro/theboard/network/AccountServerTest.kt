package pro.theboard.network

import android.os.Bundle
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.store.BoardProfileDataSourceImpl

@RunWith(RobolectricTestRunner::class)
class AccountServerTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun refusalsComeBackAsTheirMessages() {
        val app = RuntimeEnvironment.getApplication()
        signUp("anna@example.fi", "right-pass")

        val signIn = awaitCall { authRepository().initiateSignIn(credentials("anna@example.fi", "wrong-pass")) }.settled()!!
        assertFalse(signIn.isSuccessful)
        assertNull(signIn.value)
        assertEquals(401, signIn.code)
        assertEquals(app.getString(R.string.login_error_401), signIn.localizrMessage)

        val join = awaitCall {
            BoardProfileRepositoryImpl(BoardProfileDataSourceImpl(ProfileApiService(connectivity())))
                    .joinAccessGroup(Bundle().apply { putString("access_group", "0000") })
        }.settled()!!
        assertFalse(join.isSuccessful)
        assertEquals(404, join.code)
        assertEquals(app.getString(R.string.settings_profile_promo_group_not_found), join.localizrMessage)
    }
}
