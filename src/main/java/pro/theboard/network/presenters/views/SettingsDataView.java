package pro.theboard.network.presenters.views;

/**
 * A settings screen: told when its settings were confirmed, or why they were not.
 */
public interface SettingsDataView {

    void showError(String message);

    void onSettingsConfirmed();
}
