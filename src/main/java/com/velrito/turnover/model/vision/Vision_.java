/*
 * Tells the store how the Vision entity is laid out: its name, its entity id of 11, its fourteen
 * properties, and dbId as the ID. It also supplies the ID reader and the cursor factory. The
 * static block builds each Property from its ordinal, its property id, its stored type, and, for
 * converted fields, the converter and Java type. Here every property id is one above its ordinal,
 * unlike Moment_, where info breaks that pattern. VisionCursor writes each value under the ids set
 * here.
 */
package com.velrito.turnover.model.vision;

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
 * Properties for entity "Vision". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Vision_ implements EntityInfo<Vision> {

    public static final String __DB_NAME = "Vision";

    /**
     * getEntityId returns this number again as a literal, so the two must stay equal.
     */
    public static final int __ENTITY_ID = 11;

    public static final String __ENTITY_NAME = "Vision";

    public static final Class<Vision> __ENTITY_CLASS = Vision.class;

    /**
     * Shared across callers, and each createCursor call builds a fresh VisionCursor.
     */
    public final static io.objectbox.internal.CursorFactory<Vision> __CURSOR_FACTORY = new VisionCursor.Factory();

    final static VisionIdGetter __ID_GETTER = new VisionIdGetter();

    /**
     * Must stay above the static block. Static initializers run in textual order, and each
     * Property below is given this instance, which would still be null if it were declared later.
     */
    public final static Vision_ __INSTANCE = new Vision_();

    public static final io.objectbox.Property<Vision> dbId;

    public static final io.objectbox.Property<Vision> localId;

    public static final io.objectbox.Property<Vision> remoteId;

    public static final io.objectbox.Property<Vision> user;

    public static final io.objectbox.Property<Vision> info;

    public static final io.objectbox.Property<Vision> review;

    public static final io.objectbox.Property<Vision> text;

    public static final io.objectbox.Property<Vision> contents;

    public static final io.objectbox.Property<Vision> locals;

    public static final io.objectbox.Property<Vision> location;

    public static final io.objectbox.Property<Vision> link;

    public static final io.objectbox.Property<Vision> comments;

    public static final io.objectbox.Property<Vision> likes;

    public static final io.objectbox.Property<Vision> createdTime;

    public static final io.objectbox.Property<Vision>[] __ALL_PROPERTIES;

    public static final io.objectbox.Property<Vision> __ID_PROPERTY;

    /**
     * Returns dbId, the field marked as the ID in the static block.
     */
    final static class VisionIdGetter implements io.objectbox.internal.IdGetter<Vision> {
        @Override
        public long getId(Vision object) {
            return object.getDbId();
        }
    }

    static {
        // The true argument makes dbId the ID property, with ordinal 0 and property id 1.
        dbId = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
        localId = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "localId");
        remoteId = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "remoteId");
        user = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "user");
        // Ordinal 4 and property id 5. The Java type is AccountInfo, stored as a String through
        // AccountInfoConverter.
        info = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "info", false, "info", AccountInfoConverter.class, AccountInfo.class);
        // An int property, although VisionCursor sends it through a long slot.
        review = new io.objectbox.Property<>(__INSTANCE, 5, 6, int.class, "review");
        text = new io.objectbox.Property<>(__INSTANCE, 6, 7, String.class, "text");
        // Stored as a String, and NetMediaListConvert maps it to the entity's ArrayList. Only the
        // raw class is recorded, not the element type.
        contents = new io.objectbox.Property<>(__INSTANCE, 7, 8, String.class, "contents", false, "contents", NetMediaListConvert.class, ArrayList.class);
        locals = new io.objectbox.Property<>(__INSTANCE, 8, 9, String.class, "locals", false, "locals", MediaListConvert.class, ArrayList.class);
        location = new io.objectbox.Property<>(__INSTANCE, 9, 10, String.class, "location", false, "location", MediaConvert.class, MediaModel.class);
        link = new io.objectbox.Property<>(__INSTANCE, 10, 11, String.class, "link", false, "link", LinkConvert.class, LinkModel.class);
        comments = new io.objectbox.Property<>(__INSTANCE, 11, 12, String.class, "comments", false, "comments", CommentListConvert.class, ArrayList.class);
        likes = new io.objectbox.Property<>(__INSTANCE, 12, 13, String.class, "likes", false, "likes", LikeListConvert.class, ArrayList.class);
        // The last property, with ordinal 13 and property id 14.
        createdTime = new io.objectbox.Property<>(__INSTANCE, 13, 14, long.class, "createdTime");
        // The order matches the ordinals above, from dbId at 0 to createdTime at 13.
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
        // The value that getIdProperty returns.
        __ID_PROPERTY = dbId;
    }

    @Override
    public io.objectbox.Property<Vision>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Vision> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public io.objectbox.internal.IdGetter<Vision> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<Vision> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        // Repeats __DB_NAME as a literal, so the two must stay in step.
        return "Vision";
    }

    @Override
    public int getEntityId() {
        return 11;
    }

    @Override
    public String getEntityName() {
        return "Vision";
    }

    @Override
    public Class<Vision> getEntityClass() {
        return Vision.class;
    }

}
