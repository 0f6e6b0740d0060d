/*
 * Writes AsyncTask entities to the object store in one put made of two collect calls. The first
 * call carries id, text, originId and the uploading list. The second carries the uploaded list,
 * desc1, desc2 and type, and returns the assigned id, which is set back on the entity. The two
 * media lists are turned into database values by converters held for each cursor, and Factory
 * creates a cursor for each transaction.
 */
package com.velrito.turnover.manager.silenttask;

import com.velrito.turnover.database.converter.MediaListConvert;
import com.velrito.turnover.database.converter.NetMediaListConvert;
import com.velrito.turnover.manager.media.MediaModel;
import com.velrito.turnover.manager.media.NetMediaModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

public final class AsyncTaskCursor extends Cursor<AsyncTask> {
    private final static AsyncTask_.AsyncTaskIdGetter ID_GETTER = AsyncTask_.__ID_GETTER;

    private final static int __ID_id = AsyncTask_.id.id;
    private final static int __ID_text = AsyncTask_.text.id;
    private final static int __ID_type = AsyncTask_.type.id;
    private final static int __ID_originId = AsyncTask_.originId.id;
    private final static int __ID_uploading = AsyncTask_.uploading.id;
    private final static int __ID_uploaded = AsyncTask_.uploaded.id;
    private final static int __ID_desc1 = AsyncTask_.desc1.id;
    private final static int __ID_desc2 = AsyncTask_.desc2.id;
    /**
     * There is one converter for each list property, reused across every put made through this
     * cursor.
     */
    private final MediaListConvert uploadingConverter = new MediaListConvert();
    private final NetMediaListConvert uploadedConverter = new NetMediaListConvert();

    public AsyncTaskCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AsyncTask_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(AsyncTask entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(AsyncTask entity) {
        int __id4 = entity.getId() != null ? __ID_id : 0;
        int __id3 = entity.getText() != null ? __ID_text : 0;
        int __id5 = entity.getOriginId() != null ? __ID_originId : 0;

        ArrayList<MediaModel> uploading = entity.getUploading();
        int __id6 = uploading != null ? __ID_uploading : 0;

        // A null property leaves its id slot at 0, which makes the store skip it. For the lists,
        // the ternary also avoids calling the converter on null.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id4, entity.getId(), __id3, entity.getText(), __id5, entity.getOriginId(), __id6, __id6 != 0 ? uploadingConverter.convertToDatabaseValue(uploading) : null);
        ArrayList<NetMediaModel> uploaded = entity.getUploaded();
        int __id7 = uploaded != null ? __ID_uploaded : 0;
        int __id9 = entity.getDesc1() != null ? __ID_desc1 : 0;
        int __id10 = entity.getDesc2() != null ? __ID_desc2 : 0;

        // Slots are filled in the fixed order of this collect variant. The byte array pair (0,
        // null) and the trailing number pairs with id 0 are unused, and type goes into a long
        // slot.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_COMPLETE, __id7, __id7 != 0 ? uploadedConverter.convertToDatabaseValue(uploaded) : null, __id9, entity.getDesc1(), __id10, entity.getDesc2(), 0, null, __ID_type, entity.getType(), 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    @SuppressWarnings("unused")
    static final class Factory implements CursorFactory<AsyncTask> {
        @Override
        public Cursor<AsyncTask> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new AsyncTaskCursor(tx, cursor, boxStore);
        }
    }
}
