package pro.theboard.network.presenters.views;

import android.app.Activity;

/**
 * A screen that loads data: shows and hides its progress and shows an error message.
 */
public interface BaseLoadDataView {

    void showLoading();

    void hideLoading();

    void showError(String message);

    /** The activity the screen runs in. */
    Activity context();
}
