/*
 * Writes Upload objects to ObjectBox in three chained collect calls. The first starts the put with
 * four strings, the second adds three strings plus successBlocks converted to a string, and the
 * third adds the four numeric columns and the key, completes the put and returns the stored id.
 * That id is copied back onto the entity. Column ids come from Upload_, and Upload_ creates this
 * class's Factory.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.StringListConvert;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * Cursor writing {@link Upload} entities into the store.
 */
public final class UploadCursor extends Cursor<Upload> {

    /**
     * Each cursor holds its own converter. It is used only to turn the successBlocks list into its
     * database string.
     */
    private final StringListConvert successBlocksConverter = new StringListConvert();

    public UploadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Upload_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Upload entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Upload entity) {
        // Strings are written in two batches, the numeric columns complete the put
        String userId = entity.getUserId();
        // A column id of 0 tells collect to skip that slot, so a null userId is not written rather
        // than stored as a value.
        int __id_userId = userId != null ? __ID_userId : 0;
        String uuid = entity.getUuid();
        int __id_uuid = uuid != null ? __ID_uuid : 0;
        String path = entity.getPath();
        int __id_path = path != null ? __ID_path : 0;
        String ext = entity.getExt();
        int __id_ext = ext != null ? __ID_ext : 0;
        // The key argument is 0 here. The real dbId is passed only on the completing call below.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id_userId, userId, __id_uuid, uuid, __id_path, path, __id_ext, ext);

        String digest = entity.getDigest();
        int __id_digest = digest != null ? __ID_digest : 0;
        String uploadServer = entity.getUploadServer();
        int __id_uploadServer = uploadServer != null ? __ID_uploadServer : 0;
        String url = entity.getUrl();
        int __id_url = url != null ? __ID_url : 0;
        ArrayList<String> successBlocks = entity.getSuccessBlocks();
        int __id_successBlocks = successBlocks != null ? __ID_successBlocks : 0;
        // The converter runs only when the list is non-null. A null list sends id 0 with a null
        // value, so an empty ArrayList and null take different paths.
        collect400000(cursor, 0, 0, __id_digest, digest, __id_uploadServer, uploadServer, __id_url, url, __id_successBlocks,
                __id_successBlocks != 0 ? successBlocksConverter.convertToDatabaseValue(successBlocks) : null);

        // PUT_FLAG_COMPLETE ends the put begun with PUT_FLAG_FIRST and returns the key. For
        // example, a new entity with dbId 0 gets a freshly assigned id, while an existing id
        // overwrites that row.
        long pk = collect004000(cursor, entity.getDbId(), PUT_FLAG_COMPLETE, __ID_fileLength, entity.getFileLength(),
                __ID_blockCount, entity.getBlockCount(), __ID_currentBlock, entity.getCurrentBlock(), __ID_blockSize,
                entity.getBlockSize());
        // Writing the key back makes a second put of the same object update its row instead of
        // inserting another.
        entity.setDbId(pk);
        return pk;
    }

    static final class Factory implements CursorFactory<Upload> {
        @Override
        public Cursor<Upload> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new UploadCursor(tx, cursorHandle, boxStore);
        }
    }

    /**
     * Reading these fields forces Upload_ to initialize, so its Property objects exist before
     * their ids are copied.
     */
    private static final Upload_.UploadIdGetter ID_GETTER = Upload_.__ID_GETTER;

    // Property ids
    private static final int __ID_userId = Upload_.userId.id;
    private static final int __ID_uuid = Upload_.uuid.id;
    private static final int __ID_path = Upload_.path.id;
    private static final int __ID_ext = Upload_.ext.id;
    private static final int __ID_digest = Upload_.digest.id;
    private static final int __ID_uploadServer = Upload_.uploadServer.id;
    private static final int __ID_blockCount = Upload_.blockCount.id;
    private static final int __ID_currentBlock = Upload_.currentBlock.id;
    private static final int __ID_url = Upload_.url.id;
    private static final int __ID_fileLength = Upload_.fileLength.id;
    private static final int __ID_blockSize = Upload_.blockSize.id;
    private static final int __ID_successBlocks = Upload_.successBlocks.id;

}
