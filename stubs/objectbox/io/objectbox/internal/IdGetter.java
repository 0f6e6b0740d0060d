// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: reads an entity's id.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T object);
}
