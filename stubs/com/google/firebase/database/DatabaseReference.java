// Stand-in for Firebase Realtime Database (not served here): a path into the in-memory tree of FirebaseDatabase;
// setValue stores the value there, converting objects to maps of their public fields and getters.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.splitPath(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(nextPushKey());
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, toStorable(value));
        return Tasks.forResult(null);
    }

    /**
     * Keys here are 12 characters, 8 from the time and 4 from a counter within the same
     * millisecond, whereas Firebase push keys are 20 characters whose last 12 are random; at time
     * 64 ms the first key is "------0-" followed by "----".
     */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        StringBuilder key = new StringBuilder();
        long t = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        key.append(time);
        int c = pushCounter;
        char[] counter = new char[4];
        for (int i = 3; i >= 0; i--) {
            counter[i] = PUSH_CHARS.charAt(c % 64);
            c /= 64;
        }
        key.append(counter);
        return key.toString();
    }

    /**
     * Firebase itself refuses a Character, an array, a Collection that is not a List, and a Map
     * with non-String keys; this stub turns them into a String, an empty map, a List and
     * String.valueOf keys.
     */
    private static Object toStorable(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Number || value instanceof Character) {
            return value instanceof Character ? value.toString() : value;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toStorable(e.getValue());
                if (v != null) {
                    out.put(FirebaseDatabase.validKey(String.valueOf(e.getKey())), v);
                }
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                out.add(toStorable(item));
            }
            return out;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return beanToMap(value);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = m.getName();
                String prop = null;
                if (name.startsWith("get") && name.length() > 3) {
                    prop = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    prop = name.substring(2);
                }
                if (prop != null) {
                    m.setAccessible(true);
                    putIfPresent(out, Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(bean));
                }
            }
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    putIfPresent(out, f.getName(), f.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot convert " + bean.getClass().getName() + " for storage", e);
        }
        return out;
    }

    private static void putIfPresent(Map<String, Object> out, String key, Object value) {
        Object v = toStorable(value);
        if (v != null) {
            out.put(key, v);
        }
    }
}
