/*
 * Stand-in for Realm: io.realm:realm-android-library is only served as an AAR whose native library
 * is built for Android devices and needs a Gradle bytecode transform, so it cannot load on the JVM.
 * This is an in-memory object store doing the real work.
 * Case says whether RealmQuery.contains tells upper and lower case apart.
 */
package io.realm;

public enum Case { SENSITIVE, INSENSITIVE }
