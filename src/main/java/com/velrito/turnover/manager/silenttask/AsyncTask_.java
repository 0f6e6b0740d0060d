/*
 * Describes the AsyncTask entity to the object store: its names, entity id 9, the cursor factory,
 * how to read an object's id, and nine properties, including two list properties stored through
 * converters. __INSTANCE is created before the Property fields that reference it. AsyncTaskCursor
 * reads each property's model id from here when it is first loaded.
 */
package com.velrito.turnover.manager.silenttask;

import com.velrito.turnover.database.converter.MediaListConvert;
import com.velrito.turnover.database.converter.NetMediaListConvert;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class AsyncTask_ implements EntityInfo<AsyncTask> {

    public static final String __DB_NAME = "AsyncTask";
    public static final String __ENTITY_NAME = "AsyncTask";
    public static final Class<AsyncTask> __ENTITY_CLASS = AsyncTask.class;
    public static final CursorFactory<AsyncTask> __CURSOR_FACTORY = new AsyncTaskCursor.Factory();
    @Internal
    static final AsyncTaskIdGetter __ID_GETTER = new AsyncTaskIdGetter();
    public static final AsyncTask_ __INSTANCE = new AsyncTask_();

    /**
     * dbId sits at position 0 but carries model id 10, while the other properties take ids 2 to 9.
     * Only dbId is flagged as the id property.
     */
    public static final Property<AsyncTask> dbId = new Property<>(__INSTANCE, 0, 10, long.class, "dbId", true, "dbId");
    public static final Property<AsyncTask> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public static final Property<AsyncTask> text = new Property<>(__INSTANCE, 2, 3, String.class, "text");
    public static final Property<AsyncTask> type = new Property<>(__INSTANCE, 3, 4, int.class, "type");
    public static final Property<AsyncTask> originId = new Property<>(__INSTANCE, 4, 5, String.class, "originId");
    /**
     * Stored as a String column. The extra arguments name the converter class and the ArrayList
     * type held in the entity, and AsyncTaskCursor uses the same pairing of MediaListConvert and
     * NetMediaListConvert when it writes.
     */
    public static final Property<AsyncTask> uploading = new Property<>(__INSTANCE, 5, 6, String.class, "uploading", false, "uploading", MediaListConvert.class, ArrayList.class);
    public static final Property<AsyncTask> uploaded = new Property<>(__INSTANCE, 6, 7, String.class, "uploaded", false, "uploaded", NetMediaListConvert.class, ArrayList.class);
    public static final Property<AsyncTask> desc1 = new Property<>(__INSTANCE, 7, 8, String.class, "desc1");
    public static final Property<AsyncTask> desc2 = new Property<>(__INSTANCE, 8, 9, String.class, "desc2");
    @SuppressWarnings("unchecked")
    public static final Property<AsyncTask>[] __ALL_PROPERTIES = new Property[] {
            dbId,
            id,
            text,
            type,
            originId,
            uploading,
            uploaded,
            desc1,
            desc2
    };
    /**
     * The store keys objects by this long property, while the String id is an ordinary column.
     */
    public static final Property<AsyncTask> __ID_PROPERTY = dbId;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<AsyncTask> getEntityClass() {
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
    public CursorFactory<AsyncTask> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    @Override
    public IdGetter<AsyncTask> getIdGetter() {
        return __ID_GETTER;
    }

    public static final int __ENTITY_ID = 9;

    @Override
    public Property<AsyncTask>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<AsyncTask> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Internal
    static final class AsyncTaskIdGetter implements IdGetter<AsyncTask> {
        @Override
        public long getId(AsyncTask object) {
            // Reads dbId, which AsyncTaskCursor.put overwrites with the id the store assigns.
            return object.getDbId();
        }
    }

}
