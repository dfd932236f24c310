/*
 * Base for cloud stores: captures the current account and derives the authorization header value
 * from its user hash.
 */
package pro.theboard.network.data.store;

import java.util.Locale;

import pro.theboard.storage.Account;

public abstract class BaseDataStore {

    protected Account account = Account.getCurrentAcount();
    protected final String AUTHORIZATION_TAG;

    BaseDataStore() {
        // Fixed at construction, so a store built before the account changes keeps sending the old
        // hash.
        AUTHORIZATION_TAG = "CUSTOMER " + account.getUserHash();
    }

    /**
     * Uses Locale.toString, which joins language and country with an underscore, for example
     * en_US.
     */
    protected String getLanguage() {
        return Locale.getDefault().toString();
    }
}
