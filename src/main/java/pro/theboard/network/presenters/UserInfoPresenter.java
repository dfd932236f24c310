/*
 * Sends a profile update through the profile use case while an optional view shows loading. On a
 * returned profile, ProfileSubscriber first copies its fields into the current account, then hides
 * loading and tells the view the profile was submitted. On error it hides loading and shows the
 * exception's message.
 */
package pro.theboard.network.presenters;

import android.os.Bundle;

import pro.theboard.network.data.models.profile.Profile;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.network.presenters.views.UserInfoView;
import pro.theboard.storage.Account;

public class UserInfoPresenter {

    /**
     * May be null; each helper checks it before calling the view.
     */
    private UserInfoView view;
    private final UseCase profileInteractor;

    /**
     * Base constructor
     */
    public UserInfoPresenter(UserInfoView view) {
        this.view = view;
        profileInteractor = InteractorUseCaseFabric.getProfileUseCase();
    }

    /**
     * Update user profile
     */
    public void updateProfile(final Bundle data) {
        // Loading is hidden only in onNext or onError, since ProfileSubscriber does not override
        // onCompleted.
        showLoading();
        // The profile update request.
        profileInteractor.execute(UseCase.UPDATE_PROFILE, data, new ProfileSubscriber());
    }

    private void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    private void showError(String error) {
        if (view != null) {
            view.showError(error);
        }
    }

    /**
     * Notifies view when profile data was submited
     */
    private void onProfileSubmited() {
        if (view != null) {
            view.onProfileSubmited();
        }
    }

    /**
     * Subclass to handle profile was submited
     */
    private class ProfileSubscriber extends DefaultSubscriber<Profile> {

        @Override
        public void onNext(Profile profile) {
            super.onNext(profile);

            // refreshing data
            Account account = Account.getCurrentAcount();
            account.setFirstName(profile.getFirstName());
            account.setLastName(profile.getLastName());
            account.setBirthday(profile.getBirthday());
            // Birthday is stored twice, once from getBirthday and once as a string from
            // getBirthdayDate.
            account.setBirthdayString(profile.getBirthdayDate());
            account.setEmail(profile.getEmail());
            account.setZipcode(profile.getZipcode());
            account.setGender(profile.getGender());

            hideLoading();
            onProfileSubmited();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            hideLoading();
            // The message is passed on unchecked, so it may be null or empty, unlike the empty
            // check the settings presenters apply.
            showError(e.getMessage());
        }
    }

}
