/*
 * ObjectBox cursor for Request. getId reads the id through Request_'s getter, and put writes
 * requestId, header, json and level in one native collect call, then stores the assigned id back
 * on the entity. The property ids are copied from Request_ once, when the class loads.
 */
package com.velrito.turnover.network.websocket.core;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class RequestCursor extends Cursor<Request> {
    private static final Request_.RequestIdGetter ID_GETTER = Request_.__ID_GETTER;

    private static final int __ID_requestId = Request_.requestId.id;
    private static final int __ID_header = Request_.header.id;
    private static final int __ID_json = Request_.json.id;
    private static final int __ID_level = Request_.level.id;

    public RequestCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Request_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Request entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Request entity) {
        String requestId = entity.getRequestId();
        // For each string, a null value passes 0 in place of its property id.
        int __id1 = requestId != null ? __ID_requestId : 0;
        String header = entity.getHeader();
        int __id2 = header != null ? __ID_header : 0;
        String json = entity.getJson();
        int __id3 = json != null ? __ID_json : 0;

        // Unused string and numeric slots pass id 0, and level fills an int slot. An entity id of
        // 0 makes the store assign a new id, which is returned and set on the entity.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, requestId, __id2, header, __id3, json, 0, null,
                __ID_level, entity.getLevel(), 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.setId(__assignedId);

        return __assignedId;
    }

    /**
     * Creates RequestCursor instances; Request_ exposes one of these as __CURSOR_FACTORY.
     */
    static final class Factory implements CursorFactory<Request> {
        @Override
        public Cursor<Request> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RequestCursor(tx, cursor, boxStore);
        }
    }
}
