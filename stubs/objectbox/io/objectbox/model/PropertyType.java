// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: the property types MyObjectBox names.
package io.objectbox.model;

public final class PropertyType {
    public static final short Bool = 1, Int = 5, Long = 6, String = 9;
}
