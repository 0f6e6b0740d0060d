// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: told when runInTxAsync ends.
package io.objectbox;

public interface TxCallback<T> {
    void txFinished(T result, Throwable error);
}
