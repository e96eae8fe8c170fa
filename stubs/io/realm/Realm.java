// Stand-in for Realm Java's io.realm.Realm. The served Realm needs its native library, which does not
// load on the JVM, so this keeps each configuration's rows in memory for the life of the process.
// Rows are copies of the objects written; queries return the stored rows themselves.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class Realm {

    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();
    private static final List<Realm> OPEN = new ArrayList<>();
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, List<RealmObject>> tables;
    private final Handler handler;
    final List<RealmResults<?>> liveResults = new ArrayList<>();
    private boolean inTransaction;
    boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        tables = STORES.computeIfAbsent(configuration.name, name -> new HashMap<>());
        handler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
    }

    /**
     * Starts the process's stores empty, as a fresh install would be, with "default.realm" as the
     * default configuration.
     */
    public static void init(Context context) {
        STORES.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call makes a new instance over the configuration's shared rows, where Realm hands
        // back one reference-counted instance per thread.
        Realm realm = new Realm(defaultConfiguration);
        OPEN.add(realm);
        return realm;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm = new Realm(configuration);
        OPEN.add(realm);
        return realm;
    }

    /** Realm deletes the configuration's file; here its rows go. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Nothing checks for open instances, which keep the removed rows, whereas Realm throws
        // IllegalStateException while the configuration is still open.
        return STORES.remove(configuration.name) != null;
    }

    /** Realm writes the file anew under the key; here the rows are copied to the store of that file name. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        // An existing destination is replaced here, where Realm throws; the rows are shared with
        // this store rather than copied, and the key and folder are ignored.
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) copy.put(table.getKey(), new ArrayList<>(table.getValue()));
        STORES.put(destination.getName(), copy);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction, then tells the change listeners of every open instance on their
     * looper, as Realm does after a commit.
     */
    public void executeTransaction(Transaction transaction) {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        inTransaction = true;
        try {
            transaction.execute(this);
        } finally {
            // A thrown exception leaves the writes made so far in place, where Realm cancels the
            // transaction and rolls them back.
            inTransaction = false;
        }
        for (Realm realm : OPEN) {
            if (realm.handler == null) continue;
            for (RealmResults<?> results : realm.liveResults) realm.handler.post(results::refresh);
        }
    }

    /**
     * Stores a copy of the object. A class with a @PrimaryKey field updates the stored row that has
     * the same key in place; otherwise a new row is added.
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        List<RealmObject> rows = table(object.getClass());
        Field key = null;
        for (Field field : fields(object.getClass())) if (field.isAnnotationPresent(PrimaryKey.class)) key = field;
        if (key != null) {
            for (RealmObject row : rows) {
                if (Objects.equals(read(key, row), read(key, object))) {
                    copy(object, row);
                    return;
                }
            }
        }
        try {
            RealmObject row = object.getClass().getDeclaredConstructor().newInstance();
            copy(object, row);
            rows.add(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A Realm model needs a public no-argument constructor.", e);
        }
    }

    public void deleteAll() {
        checkInTransaction();
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) row.deleted = true;
            rows.clear();
        }
    }

    /**
     * Listeners on this instance itself are never added here; the RealmResults listeners end
     * with close().
     */
    public void removeAllChangeListeners() {
    }

    public void close() {
        closed = true;
        liveResults.clear();
        OPEN.remove(this);
    }

    void checkInTransaction() {
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    void remove(RealmObject object) {
        table(object.getClass()).removeIf(row -> row == object);
        object.deleted = true;
    }

    /** The stored fields of a model: its own and its superclasses' up to RealmObject, static ones left out. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** A field found by its Java name or by the name its @RealmField gives. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            RealmField alias = field.getAnnotation(RealmField.class);
            if (field.getName().equals(name) || alias != null && (name.equals(alias.value()) || name.equals(alias.name()))) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(RealmObject from, RealmObject to) {
        try {
            for (Field field : fields(from.getClass())) field.set(to, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
