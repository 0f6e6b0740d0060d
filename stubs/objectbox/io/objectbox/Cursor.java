// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: the generated cursors compile against it; Box.put does not go through them.
package io.objectbox;

public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1, PUT_FLAG_COMPLETE = 2;
    protected final long cursor;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    protected static long collect313311(long cursor, long key, int flags, int i1, String s1, int i2, String s2, int i3, String s3,
                                        int i4, byte[] b4, int i5, long l5, int i6, long l6, int i7, long l7, int i8, int n8,
                                        int i9, int n9, int i10, int n10, int i11, float f11, int i12, double d12) {
        // Stores nothing and returns the key it was given, even 0, while ObjectBox's native call
        // writes the values and returns the object's id.
        return key;
    }

    protected static long collect400000(long cursor, long key, int flags, int i1, String s1, int i2, String s2, int i3, String s3,
                                        int i4, String s4) {
        return key;
    }

    protected static long collect004000(long cursor, long key, int flags, int i1, long l1, int i2, long l2, int i3, long l3,
                                        int i4, long l4) {
        return key;
    }
}
