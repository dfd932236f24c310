// Stand-in for Realm (not served here): the result of a query, a read-only list holding the stored
// objects that matched when the query ran (a snapshot, not a live view).
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** The first result; throws IndexOutOfBoundsException when there is none, as Realm does. */
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /** Removes these objects from the store and empties this result; returns whether any was removed. */
    public boolean deleteAllFromRealm() {
        // Needs no write transaction here; Realm throws IllegalStateException without one.
        boolean removed = Realm.remove(clazz, items);
        items.clear();
        return removed;
    }
}
