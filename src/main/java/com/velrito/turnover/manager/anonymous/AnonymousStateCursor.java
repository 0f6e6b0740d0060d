/*
 * Writes AnonymousState entities into an ObjectBox store. Each put reads the entity's fields and
 * turns its member list into one string. It then passes each property id and value to one native
 * collect call and stores the returned record id back on the entity. The nested Factory is what
 * AnonymousState_ hands out so that the store can build a cursor for each transaction and native
 * cursor handle.
 */
package com.velrito.turnover.manager.anonymous;

import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

public final class AnonymousStateCursor extends Cursor<AnonymousState> {
    /**
     * Each cursor holds its own converter, which is used only in put to turn the members list into
     * its stored string form.
     */
    private final StringListConvert membersConverter = new StringListConvert();
    private static final AnonymousState_.AnonymousStateIdGetter ID_GETTER = AnonymousState_.__ID_GETTER;

    /**
     * Property ids are read once from AnonymousState_ so that put can label each value it writes.
     */
    private static final int __ID_id = AnonymousState_.id.id;
    private static final int __ID_createdTime = AnonymousState_.createdTime.id;
    private static final int __ID_state = AnonymousState_.state.id;
    private static final int __ID_members = AnonymousState_.members.id;

    public AnonymousStateCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AnonymousState_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(AnonymousState entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(AnonymousState entity) {
        String id = entity.getId();
        // A property id of 0 tells the collect call to ignore that slot, so a null id is left out
        // of the record rather than written.
        int __id = id != null ? __ID_id : 0;
        ArrayList<String> members = entity.getMembers();
        int __id4 = members != null ? __ID_members : 0;
        // The list is converted only when it is non-null; otherwise both the slot id and the value
        // stay 0 and null.
        String membersConverted = __id4 != 0 ? membersConverter.convertToDatabaseValue(members) : null;

        // The slots follow ObjectBox's collect313311 layout: three strings, one byte array, three
        // longs, three ints, one float and one double. Here id and members fill two string slots,
        // createdTime and the int state fill two long slots, and every other slot is 0. With
        // PUT_FLAG_FIRST and PUT_FLAG_COMPLETE, this single call writes the whole object. A dbId
        // of 0 asks the store to assign a new id.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id, id, __id4, membersConverted, 0, null, 0, null,
                __ID_createdTime, entity.getCreatedTime(), __ID_state, entity.getState(), 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The assigned id is written back, so a later put of the same object updates that record
        // instead of adding another.
        entity.setDbId(__assignedId);

        return __assignedId;
    }

    static final class Factory implements CursorFactory<AnonymousState> {
        @Override
        public Cursor<AnonymousState> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new AnonymousStateCursor(tx, cursor, boxStore);
        }
    }
}
