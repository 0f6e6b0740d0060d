/*
 * Describes the AnonymousState entity to ObjectBox. It gives the entity's names and model id, and
 * one Property per stored field for queries. It also supplies the id getter and the cursor factory
 * the store uses to read and write records. The store reaches all of this through the single
 * __INSTANCE and the EntityInfo getters, which return the static fields.
 */
package com.velrito.turnover.manager.anonymous;

import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * Properties for entity "AnonymousState". Can be used for QueryBuilder and for referencing DB names.
 */
public final class AnonymousState_ implements EntityInfo<AnonymousState> {

    public static final String __DB_NAME = "AnonymousState";

    /**
     * Model id of the entity inside the store, matched by the store against its stored model.
     */
    public static final int __ENTITY_ID = 16;
    public static final String __ENTITY_NAME = "AnonymousState";

    public static final Class<AnonymousState> __ENTITY_CLASS = AnonymousState.class;

    /** Used to create an Cursor for an entity. */
    public static final CursorFactory<AnonymousState> __CURSOR_FACTORY = new AnonymousStateCursor.Factory();

    /**
     * Shared with AnonymousStateCursor, whose getId delegates to it.
     */
    static final AnonymousStateIdGetter __ID_GETTER = new AnonymousStateIdGetter();

    public final static AnonymousState_ __INSTANCE = new AnonymousState_();

    /**
     * Arguments are the owning entity, the ordinal within the property list, the property id, the
     * Java type and the name. The true flag marks this as the id property, followed by its
     * database name.
     */
    public final static Property<AnonymousState> dbId = new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");

    /**
     * The string id is an ordinary property, separate from the numeric record id dbId.
     */
    public final static Property<AnonymousState> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<AnonymousState> createdTime = new Property<>(__INSTANCE, 2, 3, long.class, "createdTime");

    /**
     * State is an int in Java, but AnonymousStateCursor writes it through a long slot.
     */
    public final static Property<AnonymousState> state = new Property<>(__INSTANCE, 3, 4, int.class, "state");

    /**
     * Members is stored as a String column. The trailing arguments name StringListConvert as the
     * converter and ArrayList as the Java-side type it converts to and from.
     */
    public final static Property<AnonymousState> members = new Property<>(__INSTANCE, 4, 5, String.class, "members", false, "members", StringListConvert.class, ArrayList.class);

    @Override
    public Class<AnonymousState> getEntityClass() {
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
    public Property<AnonymousState>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<AnonymousState> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<AnonymousState> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<AnonymousState> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Reads the record id from dbId, which AnonymousStateCursor.put sets after each write.
     */
    static final class AnonymousStateIdGetter implements IdGetter<AnonymousState> {
        @Override
        public long getId(AnonymousState object) {
            return object.getDbId();
        }
    }

    /**
     * Static fields initialize in textual order, so this array and __ID_PROPERTY must stay below
     * the property fields; moved above them, they would capture nulls.
     */
    public final static Property<AnonymousState>[] __ALL_PROPERTIES = new Property[]{
        dbId,
        id,
        createdTime,
        state,
        members
    };

    /**
     * The store's key is dbId, not the string id.
     */
    public final static Property<AnonymousState> __ID_PROPERTY = dbId;
}
