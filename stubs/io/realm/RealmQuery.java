/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work. RealmQuery collects conditions, a sort and
 * a limit over one model's rows, reading fields by name; findAll applies them to a snapshot of the
 * rows. Numbers compare numerically, strings lexicographically, and null is lowest.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<Object> rows;
    private Predicate<Object> filter = row -> true;
    private Comparator<Object> order;
    private long limit = Long.MAX_VALUE;

    RealmQuery(Class<E> clazz, List<Object> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return is(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return is(field, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return is(field, value);
    }

    /** Rows whose string field holds value; with Case.INSENSITIVE case is ignored. */
    public RealmQuery<E> contains(String field, String value, Case c) {
        Field f = Realm.field(clazz, field);
        boolean any = c == Case.INSENSITIVE;
        String v = any ? value.toLowerCase(Locale.ROOT) : value;
        filter = filter.and(row -> {
            String s = (String) Realm.read(f, row);
            return s != null && (any ? s.toLowerCase(Locale.ROOT) : s).contains(v);
        });
        return this;
    }

    /** Sorts by field; a second call sorts ties of the first. */
    public RealmQuery<E> sort(String field, Sort s) {
        Field f = Realm.field(clazz, field);
        Comparator<Object> c = (a, b) -> compare(Realm.read(f, a), Realm.read(f, b));
        if (s == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    /** At most n rows, taken after sorting. */
    public RealmQuery<E> limit(long n) {
        limit = n;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> out = new ArrayList<>();
        synchronized (rows) {
            for (Object row : rows) if (filter.test(row)) out.add(clazz.cast(row));
        }
        if (order != null) out.sort(order);
        return new RealmResults<>(out.subList(0, (int) Math.min(limit, out.size())));
    }

    private RealmQuery<E> is(String field, Object value) {
        Field f = Realm.field(clazz, field);
        filter = filter.and(row -> compare(Realm.read(f, row), value) == 0);
        return this;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
