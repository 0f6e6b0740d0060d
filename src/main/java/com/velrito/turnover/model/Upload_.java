/*
 * Describes the ObjectBox "Upload" entity: its names, entity id 4, thirteen Property definitions,
 * the key property, an id getter and the factory that builds UploadCursor. UploadCursor reads the
 * property ids from here when it writes, and queries use the same Property objects. The
 * successBlocks property carries a converter, so its Java ArrayList is stored in a String column.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

/**
 * Properties for entity "Upload". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Upload_ implements EntityInfo<Upload> {

    public static final String __DB_NAME = "Upload";

    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "Upload";

    public static final Class<Upload> __ENTITY_CLASS = Upload.class;

    /**
     * Instantiates UploadCursor.Factory, which wraps each transaction's native cursor handle in an
     * UploadCursor.
     */
    public static final CursorFactory<Upload> __CURSOR_FACTORY = new UploadCursor.Factory();

    static final UploadIdGetter __ID_GETTER = new UploadIdGetter();

    /**
     * Must precede every Property declaration, since each one passes __INSTANCE to its constructor
     * during static initialization.
     */
    public final static Upload_ __INSTANCE = new Upload_();

    /**
     * Ordinal 0, property id 1, long type, marked as the id property. It is also the value
     * UploadIdGetter reads.
     */
    public final static Property<Upload> dbId = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
    public final static Property<Upload> userId = new Property<>(__INSTANCE, 1, 2, String.class, "userId");
    public final static Property<Upload> uuid = new Property<>(__INSTANCE, 2, 3, String.class, "uuid");
    public final static Property<Upload> path = new Property<>(__INSTANCE, 3, 4, String.class, "path");
    public final static Property<Upload> ext = new Property<>(__INSTANCE, 4, 5, String.class, "ext");
    public final static Property<Upload> digest = new Property<>(__INSTANCE, 5, 6, String.class, "digest");
    public final static Property<Upload> uploadServer = new Property<>(__INSTANCE, 6, 7, String.class, "uploadServer");
    public final static Property<Upload> blockCount = new Property<>(__INSTANCE, 7, 8, Integer.TYPE, "blockCount");
    public final static Property<Upload> currentBlock = new Property<>(__INSTANCE, 8, 9, Integer.TYPE, "currentBlock");
    public final static Property<Upload> url = new Property<>(__INSTANCE, 9, 10, String.class, "url");
    public final static Property<Upload> fileLength = new Property<>(__INSTANCE, 10, 11, Long.TYPE, "fileLength");
    public final static Property<Upload> blockSize = new Property<>(__INSTANCE, 11, 12, Integer.TYPE, "blockSize");
    /**
     * Column type is String, while the entity field is ArrayList. StringListConvert maps between
     * them, and UploadCursor calls it only for non-null lists.
     */
    public final static Property<Upload> successBlocks = new Property<>(__INSTANCE, 12, 13, String.class, "successBlocks", false, "successBlocks", StringListConvert.class, ArrayList.class);

    /**
     * Order must match the ordinals, 0 through 12, given to each Property.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Upload>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            userId,
            uuid,
            path,
            ext,
            digest,
            uploadServer,
            blockCount,
            currentBlock,
            url,
            fileLength,
            blockSize,
            successBlocks
    };

    /**
     * Points at dbId, so getIdProperty and key-based queries use that column.
     */
    public final static Property<Upload> __ID_PROPERTY = dbId;

    @Override
    public Class<Upload> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Same literal as __ENTITY_NAME and __DB_NAME; keep them equal.
        return "Upload";
    }

    @Override
    public Property<Upload>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Upload> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Upload> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Upload> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "Upload";
    }

    @Override
    public int getEntityId() {
        // Must stay equal to __ENTITY_ID.
        return 4;
    }

    /**
     * AccountCursor and UploadCursor follow the same pattern: the cursor's getId delegates here,
     * and this returns getDbId().
     */
    static final class UploadIdGetter implements IdGetter<Upload> {
        @Override
        public long getId(Upload object) {
            return object.getDbId();
        }
    }

}
