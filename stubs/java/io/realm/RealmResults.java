// Stand-in for io.realm.RealmResults (Realm Java): NOT the real library. A snapshot list of the
// stored (managed) objects a query matched, in insertion order.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("serial")
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> matches) {
        super(matches);
    }
}
