// Stand-in for Realm Java's io.realm.RealmConfiguration. The in-memory store has no file, so only
// the name (which store to open) has an effect.
package io.realm;

public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {

        private String name = "default.realm";

        /**
         * No check on a null or empty name here, which Realm rejects with
         * IllegalArgumentException.
         */
        public Builder name(String filename) {
            name = filename;
            return this;
        }

        /** Realm only takes 64-byte keys; nothing is written to disk here, so nothing is encrypted. */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            return this;
        }

        /** The store starts empty in each process, so there is no older schema to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /**
         * Has no effect here.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
