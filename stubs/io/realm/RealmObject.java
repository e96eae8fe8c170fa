// Stand-in for Realm Java's io.realm.RealmObject, the base class of the stored models.
package io.realm;

public abstract class RealmObject {

    /** Set when the row is deleted from its Realm. */
    boolean deleted;

    /**
     * Unlike Realm, ignores a closed Realm.
     */
    public final boolean isValid() {
        return !deleted;
    }

    /** Queries here run synchronously, so a row is always loaded. */
    public final boolean isLoaded() {
        return true;
    }
}
