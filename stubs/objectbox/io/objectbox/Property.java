// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: a property of an entity; queries read the field named name.
package io.objectbox;

import io.objectbox.converter.PropertyConverter;

public class Property<E> {
    public final int id;
    public final String name;
    public final Class<? extends PropertyConverter<?, ?>> converterClass;

    public Property(EntityInfo<E> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name, null, null);
    }

    public Property(EntityInfo<E> entity, int ordinal, int id, Class<?> type, String name, boolean isId) {
        this(entity, ordinal, id, type, name, isId, name, null, null);
    }

    public Property(EntityInfo<E> entity, int ordinal, int id, Class<?> type, String name, boolean isId, String dbName) {
        this(entity, ordinal, id, type, name, isId, dbName, null, null);
    }

    public Property(EntityInfo<E> entity, int ordinal, int id, Class<?> type, String name, boolean isId, String dbName,
                    Class<? extends PropertyConverter<?, ?>> converterClass, Class<?> customType) {
        this.id = id;
        this.name = name;
        this.converterClass = converterClass;
    }
}
