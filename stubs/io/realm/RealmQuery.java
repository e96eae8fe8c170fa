// Stand-in for Realm Java's io.realm.RealmQuery: filters, sorts and limits the rows of one model
// class held by the in-memory Realm. Field names are Java field names or @RealmField names.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private Comparator<Object> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName, String.class);
        filters.add(row -> Objects.equals(Realm.read(field, row), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        Field field = field(fieldName, Long.class, long.class, Integer.class, int.class);
        filters.add(row -> {
            Object stored = Realm.read(field, row);
            return stored == null ? value == null : value != null && ((Number) stored).longValue() == value;
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = field(fieldName, Boolean.class, boolean.class);
        filters.add(row -> Objects.equals(Realm.read(field, row), value));
        return this;
    }

    /** Rows whose number is below the value; a null field never matches. */
    public RealmQuery<E> lessThan(String fieldName, long value) {
        Field field = field(fieldName, Long.class, long.class, Integer.class, int.class);
        filters.add(row -> {
            Object stored = Realm.read(field, row);
            return stored != null && ((Number) stored).longValue() < value;
        });
        return this;
    }

    /** Nulls come first in ascending order and last in descending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        // Only these types sort here; Realm also sorts other numeric fields such as double.
        Field field = field(fieldName, String.class, Long.class, long.class, Integer.class, int.class, Boolean.class, boolean.class, Date.class);
        Comparator<Object> byField = Comparator.comparing(row -> (Comparable) Realm.read(field, row), Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, rows());
    }

    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs the query on the rows stored now. */
    List<E> rows() {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : realm.table(clazz)) {
            boolean matches = true;
            for (Predicate<Object> filter : filters) matches &= filter.test(row);
            // The stored rows themselves are handed out, so changing a found object alters the
            // store at once without a transaction, where Realm throws outside a write transaction.
            if (matches) rows.add(clazz.cast(row));
        }
        if (order != null) rows.sort(order);
        return limit > 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows;
    }

    private Field field(String fieldName, Class<?>... types) {
        Field field = Realm.field(clazz, fieldName);
        for (Class<?> type : types) if (field.getType() == type) return field;
        throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + field.getType().getSimpleName() + ".");
    }
}
