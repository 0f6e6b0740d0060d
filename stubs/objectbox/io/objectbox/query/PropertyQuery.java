// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: one property's value of a query's first match.
package io.objectbox.query;

import io.objectbox.Property;

public class PropertyQuery {
    private final Query<?> query;
    private final Property<?> property;

    PropertyQuery(Query<?> query, Property<?> property) {
        this.query = query;
        this.property = property;
    }

    public Long findLong() {
        Object v = query.value(property);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer findInt() {
        Object v = query.value(property);
        return v == null ? null : ((Number) v).intValue();
    }
}
