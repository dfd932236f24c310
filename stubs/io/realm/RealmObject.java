// Stand-in for Realm (not served here): base class of the app's models. Objects stay plain Java
// objects; the in-memory store in Realm keeps the instances themselves.
package io.realm;

/**
 * Empty here; Realm's class has methods such as deleteFromRealm.
 */
public abstract class RealmObject {
}
