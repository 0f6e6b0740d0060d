/*
 * Describes the Request entity to ObjectBox: its class, its name, entity id 1, and five
 * properties, each with its ordinal, id, type and name, with id serving as the id property. The
 * overridden getters return these static fields, and the cursor factory and id getter connect the
 * entity to RequestCursor. The Property fields can also be used in queries.
 */
package com.velrito.turnover.network.websocket.core;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Request". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Request_ implements EntityInfo<Request> {

    public static final String __DB_NAME = "Request";

    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "Request";

    public static final Class<Request> __ENTITY_CLASS = Request.class;

    public static final CursorFactory<Request> __CURSOR_FACTORY = new RequestCursor.Factory();

    static final RequestIdGetter __ID_GETTER = new RequestIdGetter();

    /**
     * Created before the Property fields that reference it, since static fields initialise in
     * declaration order.
     */
    public final static Request_ __INSTANCE = new Request_();

    /**
     * The arguments are the entity info, ordinal, property id, type and name; true marks this
     * property as the id, stored under "id".
     */
    public final static Property<Request> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Request> requestId = new Property<>(__INSTANCE, 1, 2, String.class, "requestId");

    public final static Property<Request> header = new Property<>(__INSTANCE, 2, 3, String.class, "header");

    public final static Property<Request> json = new Property<>(__INSTANCE, 3, 4, String.class, "json");

    public final static Property<Request> level = new Property<>(__INSTANCE, 4, 5, int.class, "level");

    @Override
    public Class<Request> getEntityClass() {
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
    public Property<Request>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Request> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Request> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Request> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class RequestIdGetter implements IdGetter<Request> {
        @Override
        public long getId(Request object) {
            return object.getId();
        }
    }

    /**
     * Declared after the properties, so the array holds them rather than nulls; its order follows
     * ordinals 0 to 4.
     */
    public final static Property<Request>[] __ALL_PROPERTIES = new Property[]{
        id,
        requestId,
        header,
        json,
        level
    };

    public final static Property<Request> __ID_PROPERTY = id;
}
