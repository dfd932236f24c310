/*
 * Wraps an authentication data source. Each public suspend method switches to the IO dispatcher,
 * starts a request on the data source and returns the data source's matching LiveData for the
 * caller to observe. The init block attaches observers to the sign-in, sign-up and anonymous-auth
 * LiveData, so every token they emit also goes to local account handling. That handling runs on
 * GlobalScope with the IO dispatcher and does nothing when the emitted wrapper or its token is
 * null.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel
import pro.theboard.network.data.store.BoardAuthentificationDataSource
import pro.theboard.network.presenters.SettingsPresenter
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.dropDatabase

class BoardAuthentificationRepositoryImpl(
        private val dataSource: BoardAuthentificationDataSource
) : BoardAuthentificationRepository {
    /**
     * observeForever takes no lifecycle owner, and nothing in this class removes these observers,
     * so they stay attached as long as this object's data source LiveData is observed.
     */
    init {
        dataSource.signIn.observeForever {
            val token = it?.value
            persistAuthentificationUser(token)
        }
        dataSource.signUp.observeForever {
            val token = it?.value
            persistAuthentificationUser(token)
        }
        dataSource.anonimusAuth.observeForever {
            val token = it?.value
            persistAuthentificationGuest(token)
        }
    }

    /**
     * A non-null anonymous token only resets the stored user; the token itself is not saved here.
     */
    private fun persistAuthentificationGuest(token: BoardAuthToken?) {
        GlobalScope.launch(Dispatchers.IO) {
            token?.let {
                Account.resetUser()
            }
        }
    }

    /**
     * Work is done only when the current account is anonymous. The steps then run in order: sign
     * out, drop the Realm database, reset the account. A token for an already signed-in account
     * changes nothing here.
     */
    private fun persistAuthentificationUser(token: BoardAuthToken?) {
        GlobalScope.launch(Dispatchers.IO) {
            token?.let {
                val account = Account.getCurrentAcount()
                // A guest signing in as a real user: drop the guest session and its local data
                if (account.userStatusInSystem == Account.UserLogStatus.ANONIMUS) {
                    val presenter = SettingsPresenter()
                    presenter.signOut()
                    val realm = Realm.getDefaultInstance()
                    realm.dropDatabase()
                    Account.resetUser()
                }
            }
        }
    }

    /**
     * The LiveData returned is read from the data source after the request call rather than coming
     * from the call itself.
     */
    override suspend fun forgotPassword(bndl: Bundle?): LiveData<LiveDataValueWrapper<ForgotPasswordModel>> = withContext(Dispatchers.IO) {
        dataSource.forgotPassword(bndl)
        return@withContext dataSource.forgotPassword
    }

    /**
     * Sign-in results also reach the init observer, so account handling happens even if the caller
     * never observes the returned LiveData.
     */
    override suspend fun initiateSignIn(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>> = withContext(Dispatchers.IO) {
        dataSource.initiateSignIn(bndl)
        return@withContext dataSource.signIn
    }

    override suspend fun initiateSignUp(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>> = withContext(Dispatchers.IO) {
        dataSource.initiateSignUp(bndl)
        return@withContext dataSource.signUp
    }

    override suspend fun authentificateAnonimusly(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>> = withContext(Dispatchers.IO) {
        dataSource.fetchAnonimusAuth(bndl)
        return@withContext dataSource.anonimusAuth
    }

    /**
     * Unlike sign-in, nothing in this class observes logout, so sign-out leaves Account untouched
     * here.
     */
    override suspend fun signOut(): LiveData<LiveDataValueWrapper<*>> = withContext(Dispatchers.IO) {
        dataSource.signOut()
        return@withContext dataSource.logout
    }

}
