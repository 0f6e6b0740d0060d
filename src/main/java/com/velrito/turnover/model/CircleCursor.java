/*
 * Writes Circle objects into the ObjectBox store through a native cursor. The static block copies
 * each property id from Circle_ once, and put passes those ids with the values to two native
 * collect calls. The first call (flag 1) buffers four strings; the second (flag 2) adds the
 * remaining strings, longs and ints, writes the object and returns its database id, which put
 * stores back on the entity. Nested objects and lists are turned into strings by converter
 * instances held by the cursor. The Factory lets Circle_ hand out a new cursor for each
 * transaction.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.StringListConvert;
import com.velrito.turnover.database.converter.StudentInfoConverter;
import com.velrito.turnover.model.account.StudentInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

public final class CircleCursor extends Cursor<Circle> {
    /**
     * Property ids copied from Circle_ in the static block; put sends one with each value so the
     * store knows which property that value fills.
     */
    static final int __ID_id;
    static final int __ID_name;
    static final int __ID_student;
    static final int __ID_creator;
    static final int __ID_avatar;
    static final int __ID_members;
    /**
     * Converters are instance fields, so each cursor converts with its own converter objects.
     */
    private final StudentInfoConverter studentConverter = new StudentInfoConverter();
    static final int __ID_managers;
    private final StringListConvert membersConverter = new StringListConvert();
    static final int __ID_createdTime;
    private final StringListConvert managersConverter = new StringListConvert();
    static final int __ID_updateTime;
    static final int __ID_joinType;
    static final int __ID_status;
    static final int __ID_type;
    static final int __ID_anonymous;
    private static final Circle_.CircleIdGetter ID_GETTER;

    /**
     * Binds the cursor to a native handle opened inside the given transaction, with Circle_
     * describing the entity's properties.
     */
    public CircleCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, Circle_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public final long getId(Circle entity) {
        // The id returned is the numeric dbId, not the string id field.
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Circle entity) {
        String id = entity.getId();
        // A property id of 0 tells the native call to skip that slot, so a null value is left
        // unwritten rather than stored; each nullable field below follows the same pattern.
        int idPropertyId = id != null ? __ID_id : 0;
        String name = entity.getName();
        int namePropertyId = name != null ? __ID_name : 0;
        StudentInfo student = entity.getStudent();
        int studentPropertyId = student != null ? __ID_student : 0;
        String creator = entity.getCreator();
        int creatorPropertyId = creator != null ? __ID_creator : 0;
        String studentValue;
        if (studentPropertyId != 0) {
            // The converter is only called for a non-null student, so it never receives null here.
            studentValue = this.studentConverter.convertToDatabaseValue(student);
        } else {
            studentValue = null;
        }

        // The first call only collects string properties; the second one writes the object and returns its id.
        collect400000(this.cursor, 0L, 1, idPropertyId, id, namePropertyId, name, studentPropertyId, studentValue,
                creatorPropertyId, creator);
        String avatar = entity.getAvatar();
        int avatarPropertyId = avatar != null ? __ID_avatar : 0;
        ArrayList<String> members = entity.getMembers();
        int membersPropertyId = members != null ? __ID_members : 0;
        ArrayList<String> managers = entity.getManagers();
        int managersPropertyId = managers != null ? __ID_managers : 0;
        String membersValue;
        if (membersPropertyId != 0) {
            membersValue = this.membersConverter.convertToDatabaseValue(members);
        } else {
            membersValue = null;
        }
        String managersValue;
        if (managersPropertyId != 0) {
            managersValue = this.managersConverter.convertToDatabaseValue(managers);
        } else {
            managersValue = null;
        }

        // Slots follow the method name: three strings, one byte array left empty, three longs
        // (createdTime, updateTime and joinType), three ints (status, type and anonymous), and an
        // empty float and double. An entity dbId of 0 asks the store for a new id, and a non-zero
        // one overwrites the object with that id.
        long dbId = collect313311(this.cursor, entity.getDbId(), 2, avatarPropertyId, avatar, membersPropertyId,
                membersValue, managersPropertyId, managersValue, 0, null, __ID_createdTime, entity.getCreatedTime(),
                __ID_updateTime, entity.getUpdateTime(), __ID_joinType, entity.getJoinType(), __ID_status,
                entity.getStatus(), __ID_type, entity.getType(), __ID_anonymous, entity.getAnonymous(), 0, 0.0F, 0,
                0.0D);
        // Writing the id back means a second put of the same object updates it instead of
        // inserting a copy.
        entity.setDbId(dbId);
        return dbId;
    }

    static {
        // Runs once when the class loads; reading Circle_ here loads Circle_ first if it has not
        // been loaded yet.
        ID_GETTER = Circle_.__ID_GETTER;
        __ID_id = Circle_.id.id;
        __ID_name = Circle_.name.id;
        __ID_student = Circle_.student.id;
        __ID_creator = Circle_.creator.id;
        __ID_avatar = Circle_.avatar.id;
        __ID_members = Circle_.members.id;
        __ID_managers = Circle_.managers.id;
        __ID_createdTime = Circle_.createdTime.id;
        __ID_updateTime = Circle_.updateTime.id;
        __ID_joinType = Circle_.joinType.id;
        __ID_status = Circle_.status.id;
        __ID_type = Circle_.type.id;
        __ID_anonymous = Circle_.anonymous.id;
    }

   /**
    * Circle_ exposes one instance of this as its cursor factory; each call makes a fresh cursor
    * for the given transaction.
    */
   static final class Factory implements CursorFactory<Circle> {
         @Override
         public Cursor<Circle> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
           return new CircleCursor(tx, cursorHandle, boxStoreForEntities);
         }
     }
}
