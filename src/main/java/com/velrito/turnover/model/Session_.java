/*
 * Describes the ObjectBox "Session" entity to the store: its names, its entity id, one Property
 * per persisted field, which property is the key, and how to read that key and build a cursor.
 * Every EntityInfo getter below returns one of these static constants or an equal literal. Queries
 * and cursors read the Property objects, and SessionIdGetter pulls the key from getDbId().
 */
package com.velrito.turnover.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Session". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Session_ implements EntityInfo<Session> {

    public static final String __DB_NAME = "Session";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "Session";

    public static final Class<Session> __ENTITY_CLASS = Session.class;

    /**
     * The store calls this factory to build a SessionCursor for each transaction that reads or
     * writes Session objects.
     */
    public static final CursorFactory<Session> __CURSOR_FACTORY = new SessionCursor.Factory();

    static final SessionIdGetter __ID_GETTER = new SessionIdGetter();

    /**
     * Must be declared before the Property fields, because each one receives __INSTANCE in its
     * constructor; moved below them, they would be built with null while the class initializes.
     */
    public final static Session_ __INSTANCE = new Session_();

    /**
     * Arguments are entity, ordinal, property id, type, name, isId and db name. The ordinal (0)
     * follows __ALL_PROPERTIES order and the property id (11) is set separately, so the two need
     * not match.
     */
    public final static Property<Session> dbId = new Property<>(__INSTANCE, 0, 11, Long.TYPE, "dbId", true, "dbId");
    public final static Property<Session> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public final static Property<Session> target = new Property<>(__INSTANCE, 2, 12, String.class, "target");
    public final static Property<Session> type = new Property<>(__INSTANCE, 3, 3, Integer.TYPE, "type");
    public final static Property<Session> readTime = new Property<>(__INSTANCE, 4, 4, Long.TYPE, "readTime");
    public final static Property<Session> lastInput = new Property<>(__INSTANCE, 5, 5, String.class, "lastInput");
    public final static Property<Session> lastInputType = new Property<>(__INSTANCE, 6, 6, Integer.TYPE, "lastInputType");
    public final static Property<Session> destroy = new Property<>(__INSTANCE, 7, 7, Integer.TYPE, "destroy");
    public final static Property<Session> anonymous = new Property<>(__INSTANCE, 8, 8, Boolean.TYPE, "anonymous");
    public final static Property<Session> urgent = new Property<>(__INSTANCE, 9, 9, Boolean.TYPE, "urgent");
    public final static Property<Session> atTime = new Property<>(__INSTANCE, 10, 10, Long.TYPE, "atTime");

    /**
     * Listed in ordinal order, 0 through 10, matching the second argument of each Property.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Session>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            id,
            target,
            type,
            readTime,
            lastInput,
            lastInputType,
            destroy,
            anonymous,
            urgent,
            atTime
    };

    public final static Property<Session> __ID_PROPERTY = dbId;

    @Override
    public Class<Session> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Same literal as __ENTITY_NAME and __DB_NAME; change all three together.
        return "Session";
    }

    @Override
    public Property<Session>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Session> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Session> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Session> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "Session";
    }

    @Override
    public int getEntityId() {
        // Must equal __ENTITY_ID.
        return 5;
    }

    /**
     * Reads the key from dbId, the property marked as id, so every Session_ key lookup goes
     * through getDbId().
     */
    static final class SessionIdGetter implements IdGetter<Session> {
        @Override
        public long getId(Session object) {
            return object.getDbId();
        }
    }

}
