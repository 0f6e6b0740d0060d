/*
 * Stores Vision objects through a native cursor in the same way MomentCursor stores Moment
 * objects, with the same fields and converters. The property ids come from Vision_, however, and
 * they differ from Moment's. put converts the object-valued fields to strings and streams all
 * values in three collect calls: one that opens the record, one that adds to it, and one that
 * closes it and returns the ID. That ID is then written into the object. Factory is how Vision_
 * builds a cursor for a transaction.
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
import com.velrito.turnover.manager.media.NetMediaModel;
import com.velrito.turnover.model.account.AccountInfo;
import com.velrito.turnover.model.moment.CommentModel;
import com.velrito.turnover.model.moment.LikeModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * Cursor class for Vision.
 */
public final class VisionCursor extends Cursor<Vision> {
    /**
     * Reads dbId, which put fills in after storing.
     */
    private final static Vision_.VisionIdGetter ID_GETTER = Vision_.__ID_GETTER;

    /**
     * Ids are taken from Vision_ at class load. For example, localId is 2 and createdTime is 14,
     * each one above its ordinal.
     */
    private final static int __ID_localId = Vision_.localId.id;
    private final static int __ID_remoteId = Vision_.remoteId.id;
    private final static int __ID_user = Vision_.user.id;
    private final static int __ID_info = Vision_.info.id;
    private final static int __ID_text = Vision_.text.id;
    private final static int __ID_contents = Vision_.contents.id;
    private final static int __ID_locals = Vision_.locals.id;
    private final static int __ID_location = Vision_.location.id;
    private final static int __ID_review = Vision_.review.id;
    private final static int __ID_link = Vision_.link.id;
    private final static int __ID_comments = Vision_.comments.id;
    private final static int __ID_likes = Vision_.likes.id;
    private final static int __ID_createdTime = Vision_.createdTime.id;

    /**
     * The converters belong to this cursor instance, one for each field that is stored as a
     * string.
     */
    private final AccountInfoConverter infoConverter = new AccountInfoConverter();

    private final NetMediaListConvert contentsConverter = new NetMediaListConvert();

    private final MediaListConvert localsConverter = new MediaListConvert();

    private final MediaConvert locationConverter = new MediaConvert();

    private final LinkConvert linkConverter = new LinkConvert();

    private final CommentListConvert commentsConverter = new CommentListConvert();

    private final LikeListConvert likesConverter = new LikeListConvert();

    public VisionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Vision_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Vision entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Vision entity) {
        // A null field is paired with id 0, which drops it from the record and skips its
        // converter. An absent value is therefore not the same as an empty string.
        String localId = entity.getLocalId();
        int __id1 = localId != null ? __ID_localId : 0;
        String remoteId = entity.getRemoteId();
        int __id2 = remoteId != null ? __ID_remoteId : 0;
        String user = entity.getUser();
        int __id3 = user != null ? __ID_user : 0;
        AccountInfo info2 = entity.getInfo();
        int __id4 = info2 != null ? __ID_info : 0;
        String info = __id4 != 0 ? infoConverter.convertToDatabaseValue(info2) : null;
        // PUT_FLAG_FIRST starts the record, so no other collect call may come before it. Four
        // string slots per call here, plus three in the final call, give room for the eleven
        // string fields.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, localId, __id2, remoteId, __id3, user, __id4, info);

        String text = entity.getText();
        int __id6 = text != null ? __ID_text : 0;
        ArrayList<NetMediaModel> contents2 = entity.getContents();
        int __id7 = contents2 != null ? __ID_contents : 0;
        String contents = __id7 != 0 ? contentsConverter.convertToDatabaseValue(contents2) : null;
        ArrayList<MediaModel> locals2 = entity.getLocals();
        int __id8 = locals2 != null ? __ID_locals : 0;
        String locals = __id8 != 0 ? localsConverter.convertToDatabaseValue(locals2) : null;
        MediaModel location2 = entity.getLocation();
        int __id9 = location2 != null ? __ID_location : 0;
        String location = __id9 != 0 ? locationConverter.convertToDatabaseValue(location2) : null;
        // Flags of 0 add this chunk to the open record without closing it.
        collect400000(cursor, 0, 0,
                __id6, text, __id7, contents, __id8, locals, __id9, location);

        LinkModel link2 = entity.getLink();
        int __id10 = link2 != null ? __ID_link : 0;
        String link = __id10 != 0 ? linkConverter.convertToDatabaseValue(link2) : null;
        ArrayList<CommentModel> comments2 = entity.getComments();
        int __id11 = comments2 != null ? __ID_comments : 0;
        String comments = __id11 != 0 ? commentsConverter.convertToDatabaseValue(comments2) : null;
        ArrayList<LikeModel> likes2 = entity.getLikes();
        int __id12 = likes2 != null ? __ID_likes : 0;
        String likes = __id12 != 0 ? likesConverter.convertToDatabaseValue(likes2) : null;
        // The existing dbId is passed so that the store updates that record, and 0 asks for a new
        // ID. The spare byte-array and other slots carry id 0. createdTime and review fill the
        // long slots, so the int review is widened here. PUT_FLAG_COMPLETE ends the record and
        // yields the ID.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_COMPLETE,
                __id10, link, __id11, comments, __id12, likes, 0, null, __ID_createdTime, entity.getCreatedTime(), __ID_review, entity.getReview(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Keeps the object tied to its record, so a later put updates it instead of inserting a
        // copy.
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    /**
     * The factory instance that Vision_ exposes through getCursorFactory.
     */
    static final class Factory implements CursorFactory<Vision> {
        @Override
        public Cursor<Vision> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new VisionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
