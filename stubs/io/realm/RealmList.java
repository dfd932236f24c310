// Stand-in for Realm (not served here): the list type of to-many model fields, a plain ArrayList
// held inside the stored object.
package io.realm;

import java.util.ArrayList;

/**
 * Realm's RealmList extends AbstractList, not ArrayList.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
