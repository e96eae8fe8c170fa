/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: a query over the
 * documents of one collection. Each call gives a new Query; get() filters, orders, cuts at the
 * cursors and limits the documents stored at that moment.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    /** The field of the first inequality filter; the order when no orderBy is given, as in Firestore. */
    private String inequalityField;
    private Object[] startAt;
    private Object[] startAfter;
    private Object[] endAt;
    private long limit = -1;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        query.inequalityField = inequalityField;
        query.startAt = startAt;
        query.startAfter = startAfter;
        query.endAt = endAt;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, order -> order == 0, false);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, order -> order < 0, true);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, order -> order > 0, true);
    }

    /** Keeps the documents whose field is an array holding an element equal to value. */
    public Query whereArrayContains(String field, Object value) {
        Object wanted = FirebaseFirestore.stored(value, null);
        Query query = copy();
        query.filters.add(fields -> fields.get(field) instanceof List && ((List<?>) fields.get(field)).stream()
                .anyMatch(element -> rank(element) == rank(wanted) && compare(element, wanted) == 0));
        return query;
    }

    /** Keeps the documents whose field holds a value of the same kind as value and passes test. */
    private Query where(String field, Object value, IntPredicate test, boolean inequality) {
        Object wanted = FirebaseFirestore.stored(value, null);
        Query query = copy();
        query.filters.add(fields -> fields.containsKey(field) && rank(fields.get(field)) == rank(wanted)
                && test.test(compare(fields.get(field), wanted)));
        if (inequality && query.inequalityField == null) query.inequalityField = field;
        return query;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    /**
     * Any value is taken here, where 0 gives no documents and a negative value means no limit; the
     * real limit throws IllegalArgumentException unless the value is positive.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    /** Starts at the first document whose orderBy values are at or past these values. */
    public Query startAt(Object... fieldValues) {
        Query query = copy();
        query.startAt = storedAll(fieldValues);
        return query;
    }

    /** Starts at the first document whose orderBy values are past these values. */
    public Query startAfter(Object... fieldValues) {
        Query query = copy();
        query.startAfter = storedAll(fieldValues);
        return query;
    }

    /** Ends at the last document whose orderBy values are at or before these values. */
    public Query endAt(Object... fieldValues) {
        Query query = copy();
        query.endAt = storedAll(fieldValues);
        return query;
    }

    private static Object[] storedAll(Object[] values) {
        Object[] stored = new Object[values.length];
        for (int i = 0; i < values.length; i++) stored[i] = FirebaseFirestore.stored(values[i], null);
        return stored;
    }

    public Task<QuerySnapshot> get() {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        if (fields.isEmpty() && inequalityField != null) {
            fields.add(inequalityField);
            directions.add(Direction.ASCENDING);
        }
        // Documents come out of the store in the order of their ids.
        List<Map<String, Object>> found = new ArrayList<>();
        String prefix = path + "/";
        synchronized (firestore.documents) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.tailMap(prefix).entrySet()) {
                if (!entry.getKey().startsWith(prefix)) break;
                if (entry.getKey().indexOf('/', prefix.length()) >= 0) continue;
                if (matches(entry.getValue(), fields, directions)) found.add(entry.getValue());
            }
        }
        // Ties go by id in the direction of the last orderBy, as in Firestore.
        if (!directions.isEmpty() && directions.get(directions.size() - 1) == Direction.DESCENDING)
            Collections.reverse(found);
        found.sort((a, b) -> compareAt(a, fields, directions, fields.stream().map(b::get).toArray()));
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map<String, Object> fieldsOfDocument : found) {
            if (limit >= 0 && documents.size() >= limit) break;
            documents.add(new QueryDocumentSnapshot(fieldsOfDocument));
        }
        return firestore.complete(new QuerySnapshot(documents), null);
    }

    private boolean matches(Map<String, Object> document, List<String> fields, List<Direction> directions) {
        for (String field : fields) if (!document.containsKey(field)) return false;
        for (Predicate<Map<String, Object>> filter : filters) if (!filter.test(document)) return false;
        if (startAt != null && compareAt(document, fields, directions, startAt) < 0) return false;
        if (startAfter != null && compareAt(document, fields, directions, startAfter) <= 0) return false;
        return endAt == null || compareAt(document, fields, directions, endAt) <= 0;
    }

    /** Where the document stands against cursor values in the query's order: below 0 before, 0 at, above 0 past. */
    private static int compareAt(Map<String, Object> document, List<String> fields, List<Direction> directions,
                                 Object[] values) {
        // Cursor values beyond the orderBy fields are ignored here, while the real query throws
        // when given more values than orderBy fields.
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            int order = compare(document.get(fields.get(i)), values[i]);
            if (order != 0) return directions.get(i) == Direction.DESCENDING ? -order : order;
        }
        return 0;
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, then the rest. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int byKind = Integer.compare(rank(a), rank(b));
        if (byKind != 0 || a == null) return byKind;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Strings are ordered by UTF-16 units here, while Firestore orders them by their UTF-8
        // bytes; the two differ only for characters beyond U+FFFF against those from U+E000 to
        // U+FFFF.
        if (a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
        // Values of the last kind, such as lists and maps, all compare equal here, while Firestore
        // orders bytes, references, geopoints, arrays and maps.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
