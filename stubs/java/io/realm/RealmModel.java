// Stand-in for io.realm.RealmModel (Realm Java): NOT the real library. Realm needs its native
// core, which cannot run on a plain JVM; this marker is all the app's model classes need.
package io.realm;

public interface RealmModel {
}
