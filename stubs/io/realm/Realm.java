/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work. Realm holds the one open store: a map from
 * model class to a synchronized list of its objects in insertion order. createAllFromJson is the
 * insert call; fields are read and written by reflection through a small per-class cache.
 */
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Realm {

    /** A unit of writes run by {@link #executeTransaction}. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static Realm open;
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<Object>> store = new ConcurrentHashMap<>();

    private Realm() {}

    /** Opens a fresh, empty default store, replacing any earlier one. */
    public static synchronized void init(Context context) {
        open = new Realm();
    }

    /** The open store; IllegalStateException when {@link #init} was never called. */
    public static synchronized Realm getDefaultInstance() {
        if (open == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return open;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, rows(clazz));
    }

    /** Runs t; transactions run one at a time, as Realm's write lock makes them. */
    public void executeTransaction(Transaction t) {
        synchronized (this) {
            t.execute(this);
        }
    }

    /**
     * Appends one new clazz object per element of the JSON array, setting each declared field
     * whose name is a key of that element. Unreadable JSON throws IllegalArgumentException.
     */
    public <E extends RealmObject> void createAllFromJson(Class<E> clazz, String jsonArray) {
        try {
            JSONArray arr = new JSONArray(jsonArray);
            List<Object> rows = rows(clazz);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                E e = clazz.getDeclaredConstructor().newInstance();
                for (Field f : fields(clazz).values()) {
                    String k = f.getName();
                    if (!o.has(k)) continue;
                    Object v = o.isNull(k) ? null : value(o, k, f.getType());
                    if (v != null || !f.getType().isPrimitive()) f.set(e, v);
                }
                rows.add(e);
            }
        } catch (JSONException | ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Could not create " + clazz.getSimpleName()
                    + " objects from JSON", ex);
        }
    }

    private List<Object> rows(Class<?> clazz) {
        return store.computeIfAbsent(clazz, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** JSON value of key k as field type t (org.json converts "5" to 5 and 5 to "5"). */
    private static Object value(JSONObject o, String k, Class<?> t) {
        if (t == String.class) return o.optString(k);
        if (t == int.class || t == Integer.class) return o.optInt(k);
        if (t == long.class || t == Long.class) return o.optLong(k);
        if (t == float.class || t == Float.class) return (float) o.optDouble(k, 0);
        if (t == double.class || t == Double.class) return o.optDouble(k, 0);
        if (t == boolean.class || t == Boolean.class) return o.optBoolean(k);
        return null;
    }

    private static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> m = new HashMap<>();
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                m.put(f.getName(), f);
            }
            return m;
        });
    }

    /** The declared field of that name; IllegalArgumentException when there is none (as Realm). */
    static Field field(Class<?> clazz, String name) {
        Field f = fields(clazz).get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in "
                    + clazz.getSimpleName());
        }
        return f;
    }

    static Object read(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
