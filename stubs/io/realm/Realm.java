// Stand-in for Realm (not served here): an in-memory object store that lives as long as the process.
// Objects are kept per model class in insertion order; the stored instances are the ones passed in
// (no managed copies), so changing an object read from a query changes the stored object.
// All store access is synchronized on the store. Writes take effect at once: a transaction only sets
// the isInTransaction flag and there is no rollback. executeTransactionAsync runs the transaction
// synchronously on the calling thread, on a separate Realm instance, before it returns. The store
// lives for the process and each thread shares one instance, so closing an instance releases nothing.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    /** Work run inside a write transaction, as passed to executeTransactionAsync. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    /** getDefaultInstance hands out one instance per thread, as Realm caches instances per thread. */
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<Realm>() {
        @Override
        protected Realm initialValue() {
            return new Realm();
        }
    };

    private static volatile Context context;
    private static volatile RealmConfiguration defaultConfiguration;

    private boolean inTransaction;

    private Realm() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // The configuration is stored but never read, and getDefaultInstance needs neither it nor
        // init, whereas Realm throws IllegalStateException when getDefaultInstance is called
        // before Realm.init.
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return THREAD_INSTANCE.get();
    }

    public void beginTransaction() {
        // Nothing checks for an open transaction here: beginTransaction on an instance already in
        // one just sets the flag again, and writes work with no transaction at all, while Realm
        // throws IllegalStateException in both cases.
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    /** Ends the transaction; writes already took effect, as there is no rollback. */
    public void cancelTransaction() {
        inTransaction = false;
    }

    /** The instance stays usable: the store and the thread's instance live for the process. */
    public void close() {
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Every instance reads the one shared store, so there is never anything to refresh. */
    public void refresh() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Stores the object; if an object of its class with the same primary key is stored, it is replaced in place. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkNotNull(object);
        Field key = primaryKeyField(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getName());
        }
        synchronized (STORE) {
            List<RealmObject> table = table(object.getClass());
            int index = indexOfKey(table, key, readField(object, key));
            if (index >= 0) {
                table.set(index, object);
            } else {
                table.add(object);
            }
        }
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        if (objects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** Stores a new object; a primary key value that is already stored is rejected. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkNotNull(object);
        Field key = primaryKeyField(object.getClass());
        synchronized (STORE) {
            List<RealmObject> table = table(object.getClass());
            if (key != null) {
                Object value = readField(object, key);
                if (indexOfKey(table, key, value) >= 0) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value
                            + " in " + object.getClass().getName());
                }
            }
            table.add(object);
        }
        return object;
    }

    /**
     * Runs the transaction synchronously on the calling thread, on its own Realm instance, so it has
     * finished when this returns. An exception from the transaction is thrown to the caller.
     */
    public void executeTransactionAsync(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Realm realm = new Realm();
        realm.beginTransaction();
        try {
            transaction.execute(realm);
        } finally {
            // The flag is cleared by commit even when the transaction throws, where Realm cancels
            // the transaction and discards its writes; here any writes made before the exception
            // stay in the store.
            realm.commitTransaction();
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    public void deleteAll() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    // ---- store access for RealmQuery / RealmResults ----

    /** Runs the query over the stored objects of the class while holding the store lock. */
    static <E extends RealmObject> List<E> select(Class<E> clazz, RealmQuery<E> query) {
        List<E> out = new ArrayList<>();
        synchronized (STORE) {
            List<RealmObject> table = STORE.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    E e = clazz.cast(object);
                    if (query.matches(e)) {
                        out.add(e);
                    }
                }
            }
        }
        return out;
    }

    /** Removes exactly these instances from the store; returns whether any was stored. */
    static boolean remove(Class<?> clazz, Collection<? extends RealmObject> objects) {
        boolean removed = false;
        synchronized (STORE) {
            List<RealmObject> table = STORE.get(clazz);
            if (table == null) {
                return false;
            }
            for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                RealmObject stored = it.next();
                for (RealmObject o : objects) {
                    if (o == stored) {
                        it.remove();
                        removed = true;
                        break;
                    }
                }
            }
        }
        return removed;
    }

    /** The non-static field of that name, searched from the class up through its superclasses. */
    static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' does not exist in class "
                + clazz.getName());
    }

    static Object readField(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field.getName(), e);
        }
    }

    /** Equality for stored values; whole numbers of different boxed types compare by value. */
    static boolean valuesEqual(Object a, Object b) {
        if (isWholeNumber(a) && isWholeNumber(b)) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean isWholeNumber(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = STORE.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    private static int indexOfKey(List<RealmObject> table, Field key, Object value) {
        for (int i = 0; i < table.size(); i++) {
            if (valuesEqual(readField(table.get(i), key), value)) {
                return i;
            }
        }
        return -1;
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }
}
