/*
 * Describes the Reply entity to the object store: its names, its numeric entity id, the cursor
 * factory used for writes, how to read an object's id, and its seven properties. The Property
 * fields reference __INSTANCE, so it must be created before them in static initialisation order.
 * ReplyCursor reads the property ids from here.
 */
package com.velrito.turnover.manager.reply;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

@SuppressWarnings("unused")
public final class Reply_ implements EntityInfo<Reply> {

    public static final String __DB_NAME = "Reply";
    public static final String __ENTITY_NAME = "Reply";
    public static final Class<Reply> __ENTITY_CLASS = Reply.class;
    public static final CursorFactory<Reply> __CURSOR_FACTORY = new ReplyCursor.Factory();
    @Internal
    static final ReplyIdGetter __ID_GETTER = new ReplyIdGetter();
    public static final Reply_ __INSTANCE = new Reply_();

    /**
     * Each Property takes the entity info, its position in __ALL_PROPERTIES, its model id and its
     * Java type. ReplyCursor uses the model id, so createdTime sits at position 2 but has id 8.
     * Only dbId is flagged as the id property.
     */
    public static final Property<Reply> dbId = new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
    public static final Property<Reply> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public static final Property<Reply> createdTime = new Property<>(__INSTANCE, 2, 8, long.class, "createdTime");
    public static final Property<Reply> type = new Property<>(__INSTANCE, 3, 3, int.class, "type");
    public static final Property<Reply> sender = new Property<>(__INSTANCE, 4, 4, String.class, "sender");
    public static final Property<Reply> obj = new Property<>(__INSTANCE, 5, 5, String.class, "obj");
    public static final Property<Reply> targetId = new Property<>(__INSTANCE, 6, 6, String.class, "targetId");
    @SuppressWarnings("unchecked")
    public static final Property<Reply>[] __ALL_PROPERTIES = new Property[] {
            dbId,
            id,
            createdTime,
            type,
            sender,
            obj,
            targetId
    };
    public static final Property<Reply> __ID_PROPERTY = dbId;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Reply> getEntityClass() {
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

    @Internal
    @Override
    public CursorFactory<Reply> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    @Override
    public IdGetter<Reply> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Numeric id of this entity in the store's model, separate from the id of other entity types
     * such as AsyncTask, which is 9.
     */
    public static final int __ENTITY_ID = 10;

    @Override
    public Property<Reply>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Reply> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Internal
    static final class ReplyIdGetter implements IdGetter<Reply> {
        @Override
        public long getId(Reply object) {
            // The id the store tracks is the long dbId, not the String id property, which is an
            // ordinary field.
            return object.getDbId();
        }
    }

}
