/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work.
 * RealmObject is the base class of the stored models.
 */
package io.realm;

/** Base of every stored model; the store reads and writes its declared fields. */
public abstract class RealmObject {
}
