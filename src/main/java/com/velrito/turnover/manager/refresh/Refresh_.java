/*
 * Describes the Refresh entity to ObjectBox. It gives the entity's names and model id, one
 * Property per stored field for queries, the id getter and the cursor factory. The store uses the
 * single __INSTANCE and reads everything through the EntityInfo getters, which return the static
 * fields.
 */
package com.velrito.turnover.manager.refresh;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Refresh". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Refresh_ implements EntityInfo<Refresh> {

    public static final String __DB_NAME = "Refresh";

    /**
     * Model id of this entity within the store, checked by the store against its stored model.
     */
    public static final int __ENTITY_ID = 12;
    public static final String __ENTITY_NAME = "Refresh";

    public static final Class<Refresh> __ENTITY_CLASS = Refresh.class;

    /** Used to create an Cursor for an entity. */
    public static final CursorFactory<Refresh> __CURSOR_FACTORY = new RefreshCursor.Factory();

    static final RefreshIdGetter __ID_GETTER = new RefreshIdGetter();

    public final static Refresh_ __INSTANCE = new Refresh_();

    /**
     * The true flag makes dbId the numeric key; its ordinal is 0 and its property id is 1.
     */
    public final static Property<Refresh> dbId = new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");

    /**
     * The string id is an ordinary property, separate from dbId.
     */
    public final static Property<Refresh> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Refresh> sender = new Property<>(__INSTANCE, 2, 3, String.class, "sender");

    /**
     * Type is an int but is written through a long slot in RefreshCursor.put.
     */
    public final static Property<Refresh> type = new Property<>(__INSTANCE, 3, 4, int.class, "type");

    @Override
    public Class<Refresh> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<Refresh>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Refresh> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Refresh> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Refresh> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Returns the dbId that RefreshCursor.put sets after each write; RefreshCursor.getId delegates
     * here.
     */
    static final class RefreshIdGetter implements IdGetter<Refresh> {
        @Override
        public long getId(Refresh object) {
            return object.getDbId();
        }
    }

    /**
     * Declared after the properties so static initialization fills it with non-null values; moving
     * it higher would leave nulls.
     */
    public final static Property<Refresh>[] __ALL_PROPERTIES = new Property[]{
        dbId,
        id,
        sender,
        type
    };

    /**
     * The store's key is dbId, not the string id.
     */
    public final static Property<Refresh> __ID_PROPERTY = dbId;
}
