// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: runs a QueryBuilder's conditions over a box; results in id order unless ordered.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Query<T> {
    private final Box<T> box;
    private final Predicate<T> filter;
    private final Comparator<T> order;

    Query(Box<T> box, Predicate<T> filter, Comparator<T> order) {
        this.box = box;
        this.filter = filter;
        this.order = order;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** A limit of 0 takes all. */
    public List<T> find(long offset, long limit) {
        List<T> found = box.match(filter), result = new ArrayList<>();
        if (order != null) found.sort(order);
        for (long i = offset; i < found.size() && (limit == 0 || i < offset + limit); i++) result.add(box.copy(found.get((int) i)));
        return result;
    }

    public T findFirst() {
        List<T> found = find(0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return box.match(filter).size();
    }

    public long remove() {
        return box.removeIf(filter);
    }

    public PropertyQuery property(Property<T> property) {
        return new PropertyQuery(this, property);
    }

    /** The first non-null value of the property among the matches, as ObjectBox's PropertyQuery skips nulls. */
    Object value(Property<?> property) {
        for (T entity : box.match(filter)) {
            Object v = box.value(entity, property);
            if (v != null) return v;
        }
        return null;
    }
}
