// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: makes the generated cursors, which Box does not use.
package io.objectbox.internal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> {
    Cursor<T> createCursor(Transaction tx, long cursor, BoxStore boxStore);
}
