// Stand-in for Realm Java's io.realm.RealmResults: the rows a query found. Like Realm's live
// results, a result with change listeners is run again after each commit and, when its rows
// differ, takes the new rows and calls its listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, List<E> rows) {
        this.realm = realm;
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean isValid() {
        return !realm.closed;
    }

    /** Queries here run synchronously, so results are always loaded. */
    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (rows.isEmpty()) return false;
        for (E row : rows) realm.remove(row);
        rows = new ArrayList<>();
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        if (listeners.size() == 1) realm.liveResults.add(this);
    }

    void refresh() {
        if (realm.closed) return;
        List<E> now = query.rows();
        // Compares only which rows appear and in what order; an in-place update of a row by its
        // key calls no listener here, where Realm reports the change.
        boolean same = now.size() == rows.size();
        for (int i = 0; same && i < now.size(); i++) same = now.get(i) == rows.get(i);
        if (same) return;
        rows = now;
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) listener.onChange(this);
    }
}
