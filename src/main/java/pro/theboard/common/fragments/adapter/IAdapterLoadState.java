package pro.theboard.common.fragments.adapter;

/**
 * Interface for indicate state of adapter loading
 */
public interface IAdapterLoadState {
    /**
     * Loading state: shown while a page is being fetched. isInLoadActiveState lets callers avoid
     * starting a second load.
     */
    void showLoading();
    void hideLoading();
    boolean isInLoadActiveState();
}
