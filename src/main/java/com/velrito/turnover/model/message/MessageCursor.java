/*
 * Writes Message objects into an ObjectBox store through a chain of five native collect calls that
 * together fill one object. The first call opens the put with PUT_FLAG_FIRST. The next two pass
 * the remaining strings with flag 0, four per call, and the fourth, also with flag 0, passes the
 * longs and ints. The last call, with PUT_FLAG_COMPLETE, passes the object's key, destroy and two
 * booleans, and returns the stored id. Property ids come from Message_ through static constants,
 * and the nested Factory is how Message_ creates cursors.
 */
package com.velrito.turnover.model.message;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor class for {@link Message}.
 */
public final class MessageCursor extends Cursor<Message> {
    /**
     * Shared getter from Message_, which returns the object's dbId.
     */
    private static final Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;

    /**
     * Property ids, which the collect calls need; for Message each is its ordinal plus one, e.g.
     * id is 2.
     */
    private final static int __ID_id = Message_.id.id;
    private final static int __ID_version = Message_.version.id;
    private final static int __ID_sendTime = Message_.sendTime.id;
    private final static int __ID_readTime = Message_.readTime.id;
    private final static int __ID_content = Message_.content.id;
    private final static int __ID_url = Message_.url.id;
    private final static int __ID_sessionId = Message_.sessionId.id;
    private final static int __ID_sessionType = Message_.sessionType.id;
    private final static int __ID_sender = Message_.sender.id;
    private final static int __ID_source = Message_.source.id;
    private final static int __ID_status = Message_.status.id;
    private final static int __ID_type = Message_.type.id;
    private final static int __ID_destroy = Message_.destroy.id;
    private final static int __ID_anonymous = Message_.anonymous.id;
    private final static int __ID_urgent = Message_.urgent.id;
    private final static int __ID_describe1 = Message_.describe1.id;
    private final static int __ID_describe2 = Message_.describe2.id;
    private final static int __ID_describe3 = Message_.describe3.id;
    private final static int __ID_describe4 = Message_.describe4.id;
    private final static int __ID_describe5 = Message_.describe5.id;
    private final static int __ID_describe6 = Message_.describe6.id;

    /**
     * Binds the native cursor handle and transaction to Message_'s entity info.
     */
    public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Message_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Message entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @see Cursor#put(Object)
     */
    @Override
    public final long put(Message entity) {
        String id = entity.getId();
        // A null string gets id 0, so the collect call skips that slot and the property is not
        // written.
        int idOffset = id != null ? __ID_id : 0;
        String version = entity.getVersion();
        int versionOffset = version != null ? __ID_version : 0;
        String content = entity.getContent();
        int contentOffset = content != null ? __ID_content : 0;
        String url = entity.getUrl();
        int urlOffset = url != null ? __ID_url : 0;
        // Opens the put with PUT_FLAG_FIRST and key 0, since the real key is given only in the
        // final call.
        collect400000(this.cursor, 0, Cursor.PUT_FLAG_FIRST,
                idOffset, id,
                versionOffset, version,
                contentOffset, content,
                urlOffset, url);
        String sessionId = entity.getSessionId();
        int sessionIdOffset = sessionId != null ? __ID_sessionId : 0;
        String sender = entity.getSender();
        int senderOffset = sender != null ? __ID_sender : 0;
        String describe1 = entity.getDescribe1();
        int describe1Offset = describe1 != null ? __ID_describe1 : 0;
        String describe2 = entity.getDescribe2();
        int describe2Offset = describe2 != null ? __ID_describe2 : 0;
        // Middle calls take flag 0: they add to the put already opened and neither start nor
        // finish it.
        collect400000(this.cursor, 0, 0,
                sessionIdOffset, sessionId,
                senderOffset, sender,
                describe1Offset, describe1,
                describe2Offset, describe2);
        String describe3 = entity.getDescribe3();
        int describe3Offset = describe3 != null ? __ID_describe3 : 0;
        String describe4 = entity.getDescribe4();
        int describe4Offset = describe4 != null ? __ID_describe4 : 0;
        String describe5 = entity.getDescribe5();
        int describe5Offset = describe5 != null ? __ID_describe5 : 0;
        String describe6 = entity.getDescribe6();
        int describe6Offset = describe6 != null ? __ID_describe6 : 0;
        // describe3 to describe6 fill the last group of four; with twelve string properties, the
        // three string calls leave no string slot empty.
        collect400000(this.cursor, 0, 0,
                describe3Offset, describe3,
                describe4Offset, describe4,
                describe5Offset, describe5,
                describe6Offset, describe6);
        // Only the numeric part of the collect313311 layout is used: every string and byte-array
        // slot passes id 0. sendTime, readTime and sessionType take the three long slots, source,
        // status and type the three int slots, and the float and double slots pass id 0.
        collect313311(this.cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __ID_sendTime, entity.getSendTime(),
                __ID_readTime, entity.getReadTime(),
                __ID_sessionType, entity.getSessionType(),
                __ID_source, entity.getSource(),
                __ID_status, entity.getStatus(),
                __ID_type, entity.getType(),
                0, 0.0F,
                0, 0.0);
        // Closes the put with PUT_FLAG_COMPLETE and the object's dbId as key; ObjectBox assigns a
        // new id when that key is 0 and returns the stored id. destroy goes in a long slot, and
        // booleans become numbers, e.g. anonymous true is written as 1 and false as 0; the fourth
        // slot is unused.
        long dbId = collect004000(this.cursor, entity.getDbId(), Cursor.PUT_FLAG_COMPLETE,
                __ID_destroy, entity.getDestroy(),
                __ID_anonymous, entity.getAnonymous() ? 1 : 0,
                __ID_urgent, entity.getUrgent() ? 1 : 0,
                0, 0);
        // Writing the id back makes the next put of this object overwrite the same record rather
        // than add a new one.
        entity.setDbId(dbId);
        return dbId;
    }

    /**
     * Used through Message_.__CURSOR_FACTORY; each call wraps the given native cursor handle and
     * transaction in a new MessageCursor.
     */
    static final class Factory implements CursorFactory<Message> {
        @Override
        public Cursor<Message> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MessageCursor(tx, cursor, boxStore);
        }
    }
}
