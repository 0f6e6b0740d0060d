/*
 * Describes the Moment entity to the store: its name, its entity id of 8, its fourteen properties,
 * which of them is the ID, how to read an ID from an object, and how to create a cursor. The
 * static block builds each Property from its position in __ALL_PROPERTIES, its property id, and
 * the type held in the database. Converted fields also get the converter class and the Java type
 * the stored String turns into. MomentCursor reads the property ids from here and writes each
 * value under them.
 */
package com.velrito.turnover.model.moment;

import com.velrito.turnover.database.converter.AccountInfoConverter;
import com.velrito.turnover.database.converter.CommentListConvert;
import com.velrito.turnover.database.converter.LikeListConvert;
import com.velrito.turnover.database.converter.LinkConvert;
import com.velrito.turnover.database.converter.MediaConvert;
import com.velrito.turnover.database.converter.MediaListConvert;
import com.velrito.turnover.database.converter.NetMediaListConvert;
import com.velrito.turnover.manager.chat.LinkModel;
import com.velrito.turnover.manager.media.MediaModel;
import com.velrito.turnover.model.account.AccountInfo;

import io.objectbox.EntityInfo;

import java.util.ArrayList;

/**
 * Properties for entity "Moment". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Moment_ implements EntityInfo<Moment> {

    public static final String __DB_NAME = "Moment";

    /**
     * Must match getEntityId, which returns the same number as a literal.
     */
    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "Moment";

    public static final Class<Moment> __ENTITY_CLASS = Moment.class;

    /**
     * This one factory is shared by all callers, and each createCursor call on it builds a new
     * MomentCursor.
     */
    public final static io.objectbox.internal.CursorFactory<Moment> __CURSOR_FACTORY = new MomentCursor.Factory();

    final static MomentIdGetter __ID_GETTER = new MomentIdGetter();

    /**
     * Declared before the static block so that every Property built there receives a non-null
     * instance. Java runs static initializers in textual order, so moving this line below the
     * block would pass null.
     */
    public final static Moment_ __INSTANCE = new Moment_();

    public static final io.objectbox.Property<Moment> dbId;

    public static final io.objectbox.Property<Moment> localId;

    public static final io.objectbox.Property<Moment> remoteId;

    public static final io.objectbox.Property<Moment> user;

    public static final io.objectbox.Property<Moment> info;

    public static final io.objectbox.Property<Moment> review;

    public static final io.objectbox.Property<Moment> text;

    public static final io.objectbox.Property<Moment> contents;

    public static final io.objectbox.Property<Moment> locals;

    public static final io.objectbox.Property<Moment> location;

    public static final io.objectbox.Property<Moment> link;

    public static final io.objectbox.Property<Moment> comments;

    public static final io.objectbox.Property<Moment> likes;

    public static final io.objectbox.Property<Moment> createdTime;

    public static final io.objectbox.Property<Moment>[] __ALL_PROPERTIES;

    public static final io.objectbox.Property<Moment> __ID_PROPERTY;

    /**
     * Reads dbId, the field that the static block marks as the ID.
     */
    final static class MomentIdGetter implements io.objectbox.internal.IdGetter<Moment> {
        @Override
        public long getId(Moment object) {
            return object.getDbId();
        }
    }

    static {
        // The true argument marks dbId as the ID property. Its ordinal is 0 and its property id is
        // 1.
        dbId = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
        localId = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "localId");
        remoteId = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "remoteId");
        user = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "user");
        // Ordinal 4 but property id 14. Ordinals follow the array below, while ids are what
        // MomentCursor stores values under, so the two need not match. Changing an id changes
        // where the value is written.
        info = new io.objectbox.Property<>(__INSTANCE, 4, 14, String.class, "info", false, "info", AccountInfoConverter.class, AccountInfo.class);
        // review is declared as an int property, although MomentCursor passes it through a long
        // slot.
        review = new io.objectbox.Property<>(__INSTANCE, 5, 5, int.class, "review");
        text = new io.objectbox.Property<>(__INSTANCE, 6, 6, String.class, "text");
        // Held as a String, which NetMediaListConvert turns into the entity's ArrayList. Only the
        // raw ArrayList class is given here, so the element type is not recorded in this
        // description.
        contents = new io.objectbox.Property<>(__INSTANCE, 7, 7, String.class, "contents", false, "contents", NetMediaListConvert.class, ArrayList.class);
        locals = new io.objectbox.Property<>(__INSTANCE, 8, 8, String.class, "locals", false, "locals", MediaListConvert.class, ArrayList.class);
        location = new io.objectbox.Property<>(__INSTANCE, 9, 9, String.class, "location", false, "location", MediaConvert.class, MediaModel.class);
        link = new io.objectbox.Property<>(__INSTANCE, 10, 10, String.class, "link", false, "link", LinkConvert.class, LinkModel.class);
        comments = new io.objectbox.Property<>(__INSTANCE, 11, 11, String.class, "comments", false, "comments", CommentListConvert.class, ArrayList.class);
        likes = new io.objectbox.Property<>(__INSTANCE, 12, 12, String.class, "likes", false, "likes", LikeListConvert.class, ArrayList.class);
        // The last property, with ordinal 13 and property id 13.
        createdTime = new io.objectbox.Property<>(__INSTANCE, 13, 13, long.class, "createdTime");
        // The order matches the ordinals given above, from dbId at 0 to createdTime at 13.
        __ALL_PROPERTIES = new io.objectbox.Property[]{
                dbId,
                localId,
                remoteId,
                user,
                info,
                review,
                text,
                contents,
                locals,
                location,
                link,
                comments,
                likes,
                createdTime
        };
        // The property returned by getIdProperty.
        __ID_PROPERTY = dbId;
    }

    @Override
    public io.objectbox.Property<Moment>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Moment> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public io.objectbox.internal.IdGetter<Moment> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<Moment> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        // Repeats __DB_NAME as a literal, so the two must change together.
        return "Moment";
    }

    @Override
    public int getEntityId() {
        return 8;
    }

    @Override
    public String getEntityName() {
        return "Moment";
    }

    @Override
    public Class<Moment> getEntityClass() {
        return Moment.class;
    }

}
