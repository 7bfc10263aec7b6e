// Stand-in for io.realm.Realm (Realm Java): NOT the real library. Realm needs its native core,
// which cannot run on a plain JVM, so this is a small in-memory store with the calls the app
// makes. The store lives as long as the process; Realm.init starts a new, empty one. Objects
// returned by queries are the stored ones (managed, like live Realm objects); copyFromRealm gives
// detached copies. Transactions run synchronously on the calling thread, one at a time.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object LOCK = new Object();
    private static Map<Class<?>, List<Object>> store;
    private static RealmConfiguration defaultConfiguration; // kept only: the store has no schema

    private Realm() {
    }

    public static void init(Context context) {
        synchronized (LOCK) {
            store = new HashMap<>();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (store == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            return new Realm();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (LOCK) {
            Map<Object, Object> copies = new IdentityHashMap<>();
            List<E> detached = new ArrayList<>();
            for (E object : objects) {
                @SuppressWarnings("unchecked")
                E copy = (E) copy(object, copies);
                detached.add(copy);
            }
            return detached;
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        synchronized (LOCK) {
            @SuppressWarnings("unchecked")
            E managed = (E) copy(object, new IdentityHashMap<>());
            add(managed);
            return managed;
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        synchronized (LOCK) {
            E managed = clazz.cast(newInstance(clazz));
            add(managed);
            return managed;
        }
    }

    /** Runs the transaction at once on the calling thread, holding the store's lock. */
    public void executeTransactionAsync(Transaction transaction) {
        synchronized (LOCK) {
            transaction.execute(this);
        }
    }

    /** Nothing to release: the store is in memory and stored objects stay readable. */
    public void close() {
    }

    static <E> List<E> select(Class<E> clazz, RealmQuery<?> query, int limit) {
        synchronized (LOCK) {
            List<E> matches = new ArrayList<>();
            List<Object> stored = store == null ? null : store.get(clazz);
            if (stored != null) {
                for (Object object : stored) {
                    if (matches.size() < limit && query.matches(object)) {
                        matches.add(clazz.cast(object));
                    }
                }
            }
            return matches;
        }
    }

    static boolean remove(Object managed) {
        synchronized (LOCK) {
            List<Object> stored = store == null ? null : store.get(managed.getClass());
            if (stored != null) {
                for (Iterator<Object> it = stored.iterator(); it.hasNext(); ) {
                    if (it.next() == managed) {
                        it.remove();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static void add(Object managed) {
        if (store == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        List<Object> stored = store.get(managed.getClass());
        if (stored == null) {
            stored = new ArrayList<>();
            store.put(managed.getClass(), stored);
        }
        stored.add(managed);
    }

    // Copies every instance field of the class and its superclasses below RealmObject; fields
    // holding other model objects are copied the same way.
    private static Object copy(Object source, Map<Object, Object> copies) {
        Object known = copies.get(source);
        if (known != null) {
            return known;
        }
        Object target = newInstance(source.getClass());
        copies.put(source, target);
        try {
            for (Class<?> c = source.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(source);
                    field.set(target, value instanceof RealmModel ? copy(value, copies) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-arg constructor", e);
        }
    }
}
