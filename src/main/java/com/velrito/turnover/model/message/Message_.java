/*
 * Describes the Message entity to ObjectBox: its names, class, the Property objects for its
 * twenty-two stored fields, the key property, the cursor factory and the id getter. Each interface
 * method returns one of the static constants, so every caller gets the same shared objects.
 * MessageCursor reads its property ids from these Property fields, and the factory here creates
 * MessageCursor instances. The two classes therefore depend on each other through static
 * initialization.
 */
package com.velrito.turnover.model.message;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity info for {@link Message}.
 */
public final class Message_ implements EntityInfo<Message> {

    public static final String __DB_NAME = "Message";

    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "Message";

    public static final Class<Message> __ENTITY_CLASS = Message.class;

    /**
     * Shared factory; each cursor it creates is a new MessageCursor bound to the caller's
     * transaction.
     */
    public static final CursorFactory<Message> __CURSOR_FACTORY =
            new MessageCursor.Factory();

    /**
     * Shared with MessageCursor, whose getId delegates to this same instance.
     */
    static final MessageIdGetter __ID_GETTER = new MessageIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize in textual order, and every
     * Property is built with __INSTANCE, which would still be null if declared later.
     */
    public final static Message_ __INSTANCE = new Message_();

    /**
     * Arguments are the entity info, ordinal, property id, Java type and name; dbId also sets the
     * id flag to true and gives its database name.
     */
    public final static Property<Message> dbId =
            new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");

    /**
     * Every property id here is its ordinal plus one, e.g. sendTime has ordinal 3 and id 4;
     * MessageCursor writes by id.
     */
    public final static Property<Message> id =
            new Property<>(__INSTANCE, 1, 2, String.class, "id");

    public final static Property<Message> version =
            new Property<>(__INSTANCE, 2, 3, String.class, "version");

    public final static Property<Message> sendTime =
            new Property<>(__INSTANCE, 3, 4, long.class, "sendTime");

    public final static Property<Message> readTime =
            new Property<>(__INSTANCE, 4, 5, long.class, "readTime");

    public final static Property<Message> content =
            new Property<>(__INSTANCE, 5, 6, String.class, "content");

    public final static Property<Message> url =
            new Property<>(__INSTANCE, 6, 7, String.class, "url");

    public final static Property<Message> sessionId =
            new Property<>(__INSTANCE, 7, 8, String.class, "sessionId");

    /**
     * sessionType is an int, yet MessageCursor.put passes it in one of the long slots, next to
     * sendTime and readTime.
     */
    public final static Property<Message> sessionType =
            new Property<>(__INSTANCE, 8, 9, int.class, "sessionType");

    public final static Property<Message> sender =
            new Property<>(__INSTANCE, 9, 10, String.class, "sender");

    public final static Property<Message> source =
            new Property<>(__INSTANCE, 10, 11, int.class, "source");

    public final static Property<Message> status =
            new Property<>(__INSTANCE, 11, 12, int.class, "status");

    public final static Property<Message> type =
            new Property<>(__INSTANCE, 12, 13, int.class, "type");

    /**
     * destroy is an int as well, passed in a long slot of the final collect call that completes
     * the put.
     */
    public final static Property<Message> destroy =
            new Property<>(__INSTANCE, 13, 14, int.class, "destroy");

    /**
     * Stored as numbers: MessageCursor.put writes 1 for true and 0 for false, for both anonymous
     * and urgent.
     */
    public final static Property<Message> anonymous =
            new Property<>(__INSTANCE, 14, 15, boolean.class, "anonymous");

    public final static Property<Message> urgent =
            new Property<>(__INSTANCE, 15, 16, boolean.class, "urgent");

    /**
     * describe1 to describe6 are nullable strings; a null one gets id 0 in MessageCursor.put and
     * is not written.
     */
    public final static Property<Message> describe1 =
            new Property<>(__INSTANCE, 16, 17, String.class, "describe1");

    public final static Property<Message> describe2 =
            new Property<>(__INSTANCE, 17, 18, String.class, "describe2");

    public final static Property<Message> describe3 =
            new Property<>(__INSTANCE, 18, 19, String.class, "describe3");

    public final static Property<Message> describe4 =
            new Property<>(__INSTANCE, 19, 20, String.class, "describe4");

    public final static Property<Message> describe5 =
            new Property<>(__INSTANCE, 20, 21, String.class, "describe5");

    public final static Property<Message> describe6 =
            new Property<>(__INSTANCE, 21, 22, String.class, "describe6");

    /**
     * Listed in ordinal order, 0 through 21, so each property's index in this array equals its
     * ordinal.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Message>[] __ALL_PROPERTIES = new Property[]{
        dbId, id, version, sendTime, readTime, content, url, sessionId, sessionType, sender, source, status, type, destroy, anonymous, urgent, describe1, describe2, describe3, describe4, describe5, describe6
    };

    /**
     * dbId is the key property: the only one built with the id flag true, and the field the id
     * getter reads.
     */
    public final static Property<Message> __ID_PROPERTY = dbId;

    @Override
    public Class<Message> getEntityClass() {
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
    public CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    /**
     * Returns dbId, the long key that MessageCursor.put receives from the store and writes back
     * into the object.
     */
    static final class MessageIdGetter implements IdGetter<Message> {
        @Override
        public long getId(Message object) {
            return object.getDbId();
        }
    }
}
