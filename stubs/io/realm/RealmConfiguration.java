// Stand-in for Realm (not served here): configuration built at start-up. The in-memory store has no
// schema versions, so deleteRealmIfMigrationNeeded is only recorded.
package io.realm;

public class RealmConfiguration {

    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteRealmIfMigrationNeeded;

        /**
         * Realm's Builder throws unless Realm.init came first.
         */
        public Builder() {
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
