/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work. RealmResults is the list findAll returns:
 * a snapshot of which objects matched, holding the stored objects themselves, so changing a
 * field of one changes it in the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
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
}
