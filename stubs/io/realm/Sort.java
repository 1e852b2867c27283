/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work.
 * Sort is the order RealmQuery.sort takes.
 */
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
