// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: entities by id; it keeps and hands out copies, so a read object changes nothing until it is put.
package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.QueryBuilder;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * No method here checks whether the owning store was closed, while ObjectBox throws on box access
 * after close.
 */
public class Box<T> {
    private final Object lock;
    private final EntityInfo<T> info;
    private final Map<String, Field> fields = new HashMap<>();
    private final TreeMap<Long, T> entities = new TreeMap<>();
    private Constructor<?> constructor;
    private long lastId;

    Box(Object lock, EntityInfo<T> info) {
        this.lock = lock;
        this.info = info;
        try {
            for (Property<T> p : info.getAllProperties()) {
                Field f = info.getEntityClass().getDeclaredField(p.name);
                f.setAccessible(true);
                fields.put(p.name, f);
            }
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        // Like ObjectBox with a Kotlin data class: the constructor that takes every property in order.
        for (Constructor<?> c : info.getEntityClass().getConstructors()) {
            if (c.getParameterCount() == fields.size()) constructor = c;
        }
    }

    public long put(T entity) {
        synchronized (lock) {
            long id = info.getIdGetter().getId(entity);
            if (id == 0) {
                id = ++lastId;
                try {
                    fields.get(info.getIdProperty().name).setLong(entity, id);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            lastId = Math.max(lastId, id);
            entities.put(id, copy(entity));
            return id;
        }
    }

    public void put(Collection<T> list) {
        synchronized (lock) {
            for (T entity : list) put(entity);
        }
    }

    public boolean remove(T entity) {
        synchronized (lock) {
            return entities.remove(info.getIdGetter().getId(entity)) != null;
        }
    }

    public void remove(Collection<T> list) {
        synchronized (lock) {
            for (T entity : list) remove(entity);
        }
    }

    public void removeAll() {
        synchronized (lock) {
            entities.clear();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** The stored objects that match, by id; callers copy what they hand out. */
    public List<T> match(Predicate<T> filter) {
        List<T> list = new ArrayList<>();
        synchronized (lock) {
            for (T entity : entities.values()) if (filter.test(entity)) list.add(entity);
        }
        return list;
    }

    public long removeIf(Predicate<T> filter) {
        synchronized (lock) {
            int size = entities.size();
            entities.values().removeIf(filter);
            return size - entities.size();
        }
    }

    public Object value(T entity, Property<?> property) {
        try {
            return fields.get(property.name).get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new object with the same properties; a converted one goes to its database value and back. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T copy(T entity) {
        Property<T>[] properties = info.getAllProperties();
        Object[] values = new Object[properties.length];
        try {
            for (int i = 0; i < values.length; i++) {
                Object v = value(entity, properties[i]);
                if (v != null && properties[i].converterClass != null) {
                    PropertyConverter c = properties[i].converterClass.newInstance();
                    v = c.convertToEntityProperty(c.convertToDatabaseValue(v));
                }
                values[i] = v;
            }
            return (T) constructor.newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
