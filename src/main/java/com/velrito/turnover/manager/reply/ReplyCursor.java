/*
 * Writes Reply entities to the object store in one put made of two collect calls. The first call
 * sends the four String properties, and the second sends createdTime and type, completes the
 * record and returns its id, which is stored back on the entity. Property ids are read once from
 * Reply_, and Factory builds a cursor for each transaction.
 */
package com.velrito.turnover.manager.reply;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ReplyCursor extends Cursor<Reply> {
    private final static Reply_.ReplyIdGetter ID_GETTER = Reply_.__ID_GETTER;

    private final static int __ID_id = Reply_.id.id;
    private final static int __ID_sender = Reply_.sender.id;
    private final static int __ID_obj = Reply_.obj.id;
    private final static int __ID_targetId = Reply_.targetId.id;
    private final static int __ID_type = Reply_.type.id;
    private final static int __ID_createdTime = Reply_.createdTime.id;

    public ReplyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Reply_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Reply entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Reply entity) {
        // A property id of 0 tells the collect call to skip that slot, so null strings are left
        // out of the record instead of being written.
        int __id4 = entity.getId() != null ? __ID_id : 0;
        int __id3 = entity.getSender() != null ? __ID_sender : 0;
        int __id5 = entity.getObj() != null ? __ID_obj : 0;
        int __id6 = entity.getTargetId() != null ? __ID_targetId : 0;

        collect400000(cursor, 0, PUT_FLAG_FIRST, __id4, entity.getId(), __id3, entity.getSender(), __id5,
                entity.getObj(), __id6, entity.getTargetId());
        long __assignedId = collect004000(cursor, entity.getDbId(), PUT_FLAG_COMPLETE, __ID_createdTime, entity.getCreatedTime(), __ID_type, entity.getType(), 0, 0, 0, 0);
        // Writing the assigned id back means a later put of the same object updates this record
        // instead of adding another.
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    @SuppressWarnings("unused")
    static final class Factory implements CursorFactory<Reply> {
        @Override
        public Cursor<Reply> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ReplyCursor(tx, cursor, boxStore);
        }
    }
}
