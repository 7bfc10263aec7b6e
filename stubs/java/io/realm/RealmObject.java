// Stand-in for io.realm.RealmObject (Realm Java): NOT the real library. Base of stored model
// classes in the in-memory store of this io.realm stand-in.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** Removes this managed object from the store; an object that is not stored is an error. */
    public final void deleteFromRealm() {
        if (!Realm.remove(this)) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
    }
}
