// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: one set of boxes per directory and name, kept for the process so that a reopened store sees the same data.
package io.objectbox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BoxStore {
    private static final Map<String, Map<Class<?>, Box<?>>> stores = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes;
    private volatile boolean closed;

    BoxStore(BoxStoreBuilder builder) {
        synchronized (stores) {
            boxes = stores.computeIfAbsent(new File(builder.directory, builder.name).getAbsolutePath(), k -> new HashMap<>());
            for (EntityInfo<?> info : builder.entities) boxes.computeIfAbsent(info.getEntityClass(), c -> new Box<>(boxes, info));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        synchronized (stores) {
            return (Box<T>) boxes.get(entityClass);
        }
    }

    /** Boxes lock on the shared map of boxes, so a transaction runs alone. */
    public void runInTx(Runnable runnable) {
        synchronized (boxes) {
            runnable.run();
        }
    }

    public void runInTxAsync(Runnable runnable, TxCallback<Void> callback) {
        new Thread(() -> {
            Throwable error = null;
            try {
                runInTx(runnable);
            } catch (Throwable e) {
                error = e;
            }
            if (callback != null) callback.txFinished(null, error);
        }).start();
    }

    public void closeThreadResources() {
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
