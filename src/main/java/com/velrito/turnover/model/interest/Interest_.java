/*
 * Describes the Interest entity to ObjectBox: its names, class, the Property object for each of
 * its twelve stored fields, its key property, the cursor factory and the id getter. Each interface
 * method returns one of these static constants, so every caller shares the same instances.
 * InterestCursor reads its property ids from the Property fields here, and the factory here
 * creates InterestCursor instances. The two classes therefore depend on each other through static
 * initialization.
 */
package com.velrito.turnover.model.interest;

import com.velrito.turnover.database.converter.InterestMemberInfoMapConverter;
import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entity info for {@link Interest}.
 */
public final class Interest_ implements EntityInfo<Interest> {

    public static final String __DB_NAME = "Interest";

    public static final int __ENTITY_ID = 14;

    public static final String __ENTITY_NAME = "Interest";

    public static final Class<Interest> __ENTITY_CLASS = Interest.class;

    /**
     * Shared factory; each cursor it creates is a new InterestCursor bound to the caller's
     * transaction.
     */
    public static final CursorFactory<Interest> __CURSOR_FACTORY =
            new InterestCursor.Factory();

    /**
     * Shared with InterestCursor, whose getId delegates to this same instance.
     */
    static final InterestIdGetter __ID_GETTER = new InterestIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize in textual order, and each
     * Property is built with __INSTANCE, which would still be null if declared later.
     */
    public final static Interest_ __INSTANCE = new Interest_();

    /**
     * Arguments are the entity info, ordinal, property id, Java type and name; for dbId they also
     * set the id flag to true and give the database name.
     */
    public final static Property<Interest> dbId =
            new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");

    public final static Property<Interest> id =
            new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Interest> name =
            new Property<>(__INSTANCE, 2, 3, String.class, "name");

    /**
     * remark sits at ordinal 3, right after name, but its property id is 12, so code writing it
     * must use remark.id rather than its position.
     */
    public final static Property<Interest> remark =
            new Property<>(__INSTANCE, 3, 12, String.class, "remark");

    public final static Property<Interest> creator =
            new Property<>(__INSTANCE, 4, 4, String.class, "creator");

    public final static Property<Interest> avatar =
            new Property<>(__INSTANCE, 5, 5, String.class, "avatar");

    /**
     * Stored as a String column; StringListConvert maps the entity's ArrayList to and from that
     * string, and the last two arguments name the converter and the entity-side type.
     */
    public final static Property<Interest> members =
            new Property<>(__INSTANCE, 6, 6, String.class, "members",
                    false, "members",
                    StringListConvert.class, ArrayList.class);

    /**
     * Stored as a String column too; InterestMemberInfoMapConverter maps the HashMap of member
     * info to and from it.
     */
    public final static Property<Interest> membersInfo =
            new Property<>(__INSTANCE, 7, 7, String.class, "membersInfo",
                    false, "membersInfo",
                    InterestMemberInfoMapConverter.class, HashMap.class);

    public final static Property<Interest> createdTime =
            new Property<>(__INSTANCE, 8, 8, long.class, "createdTime");

    public final static Property<Interest> updateTime =
            new Property<>(__INSTANCE, 9, 9, long.class, "updateTime");

    /**
     * status and type are ints, yet InterestCursor.put passes status in a long slot and type in an
     * int slot.
     */
    public final static Property<Interest> status =
            new Property<>(__INSTANCE, 10, 10, int.class, "status");

    public final static Property<Interest> type =
            new Property<>(__INSTANCE, 11, 11, int.class, "type");

    /**
     * Listed in ordinal order, 0 through 11, so each property's index in this array equals its
     * ordinal.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Interest>[] __ALL_PROPERTIES = new Property[]{
        dbId, id, name, remark, creator, avatar, members, membersInfo, createdTime, updateTime, status, type
    };

    /**
     * dbId is the key property: it is the only one built with the id flag true, and the id getter
     * reads the same field.
     */
    public final static Property<Interest> __ID_PROPERTY = dbId;

    @Override
    public Class<Interest> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public CursorFactory<Interest> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Interest> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<Interest> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<Interest>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    /**
     * Returns dbId, the long key that InterestCursor.put receives from the store and writes back
     * into the object.
     */
    static final class InterestIdGetter implements IdGetter<Interest> {
        @Override
        public long getId(Interest object) {
            return object.getDbId();
        }
    }
}
