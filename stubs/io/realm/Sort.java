// Stand-in for Realm (not served here): sort order used by RealmQuery.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
