/*
 * Maps an action code to the matching AuthRepository Observable, forwarding the bundle unchanged;
 * an unrecognised code returns null instead of an Observable.
 */
package pro.theboard.network.domain.interactors

import android.os.Bundle

import pro.theboard.network.data.repositories.AuthRepository

import rx.Observable

class AuthorizationInteractor(val repository: AuthRepository) : UseCase() {
    override fun buildUseCaseObservable(action: Int, bndl: Bundle?): Observable<*>? {
        return when (action) {
            REGISTER_DEVICE -> repository.sendToken(bndl)
            SIGN_OUT -> repository.signOut(bndl)
            else -> null
        }
    }
}
