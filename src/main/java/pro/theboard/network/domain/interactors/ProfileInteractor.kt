/*
 * Maps an action code to one of three ProfileRepository Observables, forwarding the bundle
 * unchanged; unlike the authorization mapping, an unrecognised code yields an empty Observable
 * rather than null.
 */
package pro.theboard.network.domain.interactors

import android.os.Bundle

import pro.theboard.network.data.repositories.ProfileRepository

import rx.Observable

class ProfileInteractor(private val repository: ProfileRepository) : UseCase() {
    override fun buildUseCaseObservable(action: Int, bndl: Bundle?): Observable<*> {
        return when (action) {
            VIEW_PROFILE -> repository.getProfile(bndl)
            UPDATE_PROFILE -> repository.updateProfile(bndl)
            GET_INTERESTS -> repository.getInterests(bndl)
            else -> Observable.empty<Int>()
        }
    }
}
