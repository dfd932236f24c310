package pro.theboard.network.presenters.views;

/**
 * The profile page: told when the profile was saved.
 */
public interface UserInfoView extends BaseLoadDataView {

    void onProfileSubmited();
}
