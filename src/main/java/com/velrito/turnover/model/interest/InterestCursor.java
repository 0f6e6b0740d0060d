/*
 * Writes Interest objects into an ObjectBox store by packing their properties into the native
 * cursor's typed collect calls. Property ids are read once from Interest_ into static constants.
 * put makes two collect calls: the first sends four strings, and the second, completing call sends
 * the remaining strings, the converted list and map, and the numbers, and its result becomes the
 * object's dbId. The nested Factory lets Interest_ create new cursors bound to a transaction.
 */
package com.velrito.turnover.model.interest;

import com.velrito.turnover.database.converter.InterestMemberInfoMapConverter;
import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cursor class for {@link Interest}.
 */
public final class InterestCursor extends Cursor<Interest> {
    /**
     * Shared getter from Interest_, which returns the object's dbId, so getId reports the same key
     * that put writes back.
     */
    private static final Interest_.InterestIdGetter ID_GETTER = Interest_.__ID_GETTER;

    /**
     * These are property ids, not ordinals, because the collect calls take ids; for example remark
     * has ordinal 3 but id 12, so __ID_remark is 12.
     */
    private final static int __ID_id = Interest_.id.id;
    private final static int __ID_name = Interest_.name.id;
    private final static int __ID_remark = Interest_.remark.id;
    private final static int __ID_creator = Interest_.creator.id;
    private final static int __ID_avatar = Interest_.avatar.id;
    private final static int __ID_members = Interest_.members.id;
    private final static int __ID_membersInfo = Interest_.membersInfo.id;
    private final static int __ID_createdTime = Interest_.createdTime.id;
    private final static int __ID_updateTime = Interest_.updateTime.id;
    private final static int __ID_status = Interest_.status.id;
    private final static int __ID_type = Interest_.type.id;

    /**
     * One converter of each kind per cursor, reused by every put to turn the members list and
     * membersInfo map into strings.
     */
    private final StringListConvert membersConverter = new StringListConvert();
    private final InterestMemberInfoMapConverter membersInfoConverter = new InterestMemberInfoMapConverter();

    /**
     * Binds the native cursor handle and transaction to Interest_'s entity info, from which the
     * base class gets this entity's metadata.
     */
    public InterestCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Interest_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Interest entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @see Cursor#put(Object)
     */
    @Override
    public final long put(Interest entity) {
        String id = entity.getId();
        // A null string gets id 0, which makes the collect call skip that slot instead of writing
        // the property.
        int idOffset = id != null ? __ID_id : 0;
        String name = entity.getName();
        int nameOffset = name != null ? __ID_name : 0;
        String remark = entity.getRemark();
        int remarkOffset = remark != null ? __ID_remark : 0;
        String creator = entity.getCreator();
        int creatorOffset = creator != null ? __ID_creator : 0;
        // The first call carries PUT_FLAG_FIRST and key 0; it only opens the put, and the object's
        // real key is passed in the final call.
        collect400000(cursor, 0, Cursor.PUT_FLAG_FIRST,
                idOffset, id,
                nameOffset, name,
                remarkOffset, remark,
                creatorOffset, creator);
        String avatar = entity.getAvatar();
        int avatarOffset = avatar != null ? __ID_avatar : 0;
        // The converters run only for a non-null list or map; a null collection passes id 0 and a
        // null value, so it is not stored.
        ArrayList<String> members = entity.getMembers();
        int membersOffset = members != null ? __ID_members : 0;
        HashMap<String, InterestMemberInfo> membersInfo = entity.getMembersInfo();
        int membersInfoOffset = membersInfo != null ? __ID_membersInfo : 0;
        // Slots follow the collect313311 layout: three strings, one byte array, three longs, three
        // ints, one float, one double, with id 0 marking unused ones. Here createdTime, updateTime
        // and status take the long slots and type the first int slot. PUT_FLAG_COMPLETE ends the
        // put with the object's dbId as key; ObjectBox assigns a new id when that key is 0 and
        // returns the stored id.
        long dbId = collect313311(this.cursor, entity.getDbId(), Cursor.PUT_FLAG_COMPLETE,
                avatarOffset, avatar,
                membersOffset, membersOffset != 0 ? membersConverter.convertToDatabaseValue(members) : null,
                membersInfoOffset, membersInfoOffset != 0 ? membersInfoConverter.convertToDatabaseValue(membersInfo) : null,
                0, null,
                __ID_createdTime, entity.getCreatedTime(),
                __ID_updateTime, entity.getUpdateTime(),
                __ID_status, entity.getStatus(),
                __ID_type, entity.getType(),
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);
        // Writing the returned id back makes a later put of this object overwrite the same record
        // instead of inserting another.
        entity.setDbId(dbId);
        return dbId;
    }

    /**
     * Used through Interest_.__CURSOR_FACTORY; each call wraps the given native cursor handle and
     * transaction in a new InterestCursor.
     */
    static final class Factory implements CursorFactory<Interest> {
        @Override
        public Cursor<Interest> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new InterestCursor(tx, cursor, boxStore);
        }
    }
}
