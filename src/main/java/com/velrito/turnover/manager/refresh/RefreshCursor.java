/*
 * Writes Refresh entities into an ObjectBox store. Put collects the id, sender and type into one
 * native collect call and stores the returned record id on the entity as dbId. The nested Factory
 * lets Refresh_ supply a cursor for each transaction.
 */
package com.velrito.turnover.manager.refresh;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RefreshCursor extends Cursor<Refresh> {
    /**
     * Property ids are cached from Refresh_ so put can label each value it writes.
     */
    private static final Refresh_.RefreshIdGetter ID_GETTER = Refresh_.__ID_GETTER;

    private static final int __ID_id = Refresh_.id.id;
    private static final int __ID_sender = Refresh_.sender.id;
    private static final int __ID_type = Refresh_.type.id;

    public RefreshCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Refresh_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Refresh entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Refresh entity) {
        String id = entity.getId();
        // A slot id of 0 makes the collect call skip that value, so null id or sender strings are
        // not written.
        int __id = id != null ? __ID_id : 0;
        String sender = entity.getSender();
        int __id2 = sender != null ? __ID_sender : 0;

        // Id and sender fill two of the three string slots, and the int type fills the first long
        // slot; every other slot is 0. A dbId of 0 asks the store to assign a new id.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id, id, __id2, sender, 0, null, 0, null,
                __ID_type, entity.getType(), 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The assigned id is written back so a later put of this object updates the same record.
        entity.setDbId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<Refresh> {
        @Override
        public Cursor<Refresh> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RefreshCursor(tx, cursor, boxStore);
        }
    }
}
