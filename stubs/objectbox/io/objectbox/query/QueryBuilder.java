// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: conditions and order, tested on the stored objects' fields.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;
import java.util.Comparator;
import java.util.function.Predicate;

public class QueryBuilder<T> {
    public static final int DESCENDING = 1;
    private final Box<T> box;
    private Predicate<T> filter = e -> true;
    private Comparator<T> order;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /** A null value matches no condition; strings compare ignoring case, as ObjectBox 2.x does by default. */
    private QueryBuilder<T> where(Property<T> property, Predicate<Object> test) {
        Predicate<T> f = filter;
        // Conditions only ever AND together here, and ObjectBox's or() has no counterpart in this
        // stub.
        filter = e -> {
            Object v = box.value(e, property);
            return f.test(e) && v != null && test.test(v);
        };
        return this;
    }

    static long number(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue();
    }

    public QueryBuilder<T> equal(Property<T> property, String value) {
        return where(property, v -> ((String) v).equalsIgnoreCase(value));
    }

    public QueryBuilder<T> contains(Property<T> property, String value) {
        return where(property, v -> ((String) v).toLowerCase().contains(value.toLowerCase()));
    }

    public QueryBuilder<T> in(Property<T> property, String[] values) {
        return where(property, v -> {
            for (String s : values) if (s.equalsIgnoreCase((String) v)) return true;
            return false;
        });
    }

    public QueryBuilder<T> in(Property<T> property, int[] values) {
        return where(property, v -> {
            for (int i : values) if (i == number(v)) return true;
            return false;
        });
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return where(property, v -> number(v) == value);
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return where(property, v -> number(v) != value);
    }

    public QueryBuilder<T> less(Property<T> property, long value) {
        return where(property, v -> number(v) < value);
    }

    public QueryBuilder<T> greater(Property<T> property, long value) {
        return where(property, v -> number(v) > value);
    }

    public QueryBuilder<T> greaterOrEqual(Property<T> property, long value) {
        return where(property, v -> number(v) >= value);
    }

    public QueryBuilder<T> order(Property<T> property) {
        return order(property, 0);
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        return order(property, DESCENDING);
    }

    public QueryBuilder<T> order(Property<T> property, int flags) {
        Comparator<T> c = (a, b) -> {
            Object x = box.value(a, property), y = box.value(b, property);
            if (x == null || y == null) return x == y ? 0 : x == null ? -1 : 1;
            return x instanceof String ? ((String) x).compareToIgnoreCase((String) y) : Long.compare(number(x), number(y));
        };
        if ((flags & DESCENDING) != 0) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    /**
     * Unlike ObjectBox, whose build closes the builder so that later calls throw, this builder
     * stays usable and later conditions keep adding to its filter.
     */
    public Query<T> build() {
        return new Query<>(box, filter, order);
    }
}
