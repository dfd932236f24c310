// Stand-in for Realm (not served here): a query over the in-memory store. Conditions compare a
// model field (found by name through reflection) with a value; they are ANDed, and or() starts a
// new group ORed with the previous ones, so AND binds tighter than OR: a.or().b.c means a OR (b AND c).
// An optional sort on one field orders the result (Comparable values, nulls first when ascending).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private static final class Condition {
        final Field field;
        final Object value;
        final boolean equal;

        Condition(Field field, Object value, boolean equal) {
            this.field = field;
            this.value = value;
            this.equal = equal;
        }

        boolean matches(Object object) {
            return Realm.valuesEqual(Realm.readField(object, field), value) == equal;
        }
    }

    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return add(fieldName, value, false);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.findField(clazz, fieldName);
        this.sortOrder = sortOrder == null ? Sort.ASCENDING : sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = Realm.select(clazz, this);
        if (sortField != null) {
            final Field field = sortField;
            Comparator<E> byField = new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Object va = Realm.readField(a, field);
                    Object vb = Realm.readField(b, field);
                    if (va == null || vb == null) {
                        return va == null ? (vb == null ? 0 : -1) : 1;
                    }
                    return ((Comparable) va).compareTo(vb);
                }
            };
            found.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return new RealmResults<>(clazz, found);
    }

    /** The first object of findAll(), or null when nothing matches. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    /** True when every condition of at least one OR group holds; groups left empty by a stray or() are skipped. */
    boolean matches(E object) {
        boolean anyGroup = false;
        for (List<Condition> group : groups) {
            // An or() with no condition before or after it is silently ignored in this stub,
            // whereas Realm rejects such a query.
            if (group.isEmpty()) {
                continue;
            }
            anyGroup = true;
            boolean all = true;
            for (Condition c : group) {
                if (!c.matches(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return !anyGroup;
    }

    private RealmQuery<E> add(String fieldName, Object value, boolean equal) {
        Field field = Realm.findField(clazz, fieldName);
        groups.get(groups.size() - 1).add(new Condition(field, value, equal));
        return this;
    }
}
