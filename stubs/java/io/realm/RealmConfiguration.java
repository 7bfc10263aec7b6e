// Stand-in for io.realm.RealmConfiguration (Realm Java): NOT the real library. The in-memory
// store of this stand-in has no file and no schema, so there is nothing to configure or migrate.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
