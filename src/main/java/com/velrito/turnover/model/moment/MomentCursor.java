/*
 * Writes Moment objects into the database through a native cursor handle. put reads each field and
 * turns the object-valued fields into strings, using one converter per field. It then hands the
 * values to the base class in three collect calls: the first opens the record, the second adds
 * more strings, and the last closes it and yields the record ID. Property ids come from Moment_,
 * so Moment_ is loaded before this class's static fields resolve. Factory lets Moment_ create a
 * cursor for a given transaction and handle.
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
import com.velrito.turnover.manager.media.NetMediaModel;
import com.velrito.turnover.model.account.AccountInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;

/**
 * Cursor class for Moment.
 */
public final class MomentCursor extends Cursor<Moment> {
    /**
     * Reads dbId, the same field that put writes the assigned ID back into.
     */
    private final static Moment_.MomentIdGetter ID_GETTER = Moment_.__ID_GETTER;

    /**
     * Property ids are copied from Moment_ once, at class load. put passes each id next to its
     * value so the store knows which property the value belongs to.
     */
    private final static int __ID_localId = Moment_.localId.id;
    private final static int __ID_remoteId = Moment_.remoteId.id;
    private final static int __ID_user = Moment_.user.id;
    private final static int __ID_info = Moment_.info.id;
    private final static int __ID_text = Moment_.text.id;
    private final static int __ID_contents = Moment_.contents.id;
    private final static int __ID_locals = Moment_.locals.id;
    private final static int __ID_location = Moment_.location.id;
    private final static int __ID_review = Moment_.review.id;
    private final static int __ID_link = Moment_.link.id;
    private final static int __ID_comments = Moment_.comments.id;
    private final static int __ID_likes = Moment_.likes.id;
    private final static int __ID_createdTime = Moment_.createdTime.id;

    /**
     * Each cursor has its own converter instances, one for each field that is stored as a
     * converted string.
     */
    private final AccountInfoConverter infoConverter = new AccountInfoConverter();

    private final NetMediaListConvert contentsConverter = new NetMediaListConvert();

    private final MediaListConvert localsConverter = new MediaListConvert();

    private final MediaConvert locationConverter = new MediaConvert();

    private final LinkConvert linkConverter = new LinkConvert();

    private final CommentListConvert commentsConverter = new CommentListConvert();

    private final LikeListConvert likesConverter = new LikeListConvert();

    public MomentCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Moment_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Moment entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Moment entity) {
        // A value paired with property id 0 is left out of the record. A null field is therefore
        // stored as absent rather than as an empty string, and its converter is never called.
        String localId = entity.getLocalId();
        int __id1 = localId != null ? __ID_localId : 0;
        String remoteId = entity.getRemoteId();
        int __id2 = remoteId != null ? __ID_remoteId : 0;
        String user = entity.getUser();
        int __id3 = user != null ? __ID_user : 0;
        AccountInfo info2 = entity.getInfo();
        int __id4 = info2 != null ? __ID_info : 0;
        String info = __id4 != 0 ? infoConverter.convertToDatabaseValue(info2) : null;
        // PUT_FLAG_FIRST opens the record, so this call must come before the other two. This call
        // takes four string slots and the last call takes three, which is why the eleven string
        // fields are spread over three calls.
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
        // Flags of 0 mark a middle chunk that adds to the record opened above.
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
        // Passing the current dbId lets the store update an existing record, and a dbId of 0 gets
        // a new ID. After the three strings, the byte-array slot and the other spare slots carry
        // id 0. createdTime and review travel in the long slots, so the int review is widened to
        // long here. PUT_FLAG_COMPLETE closes the record.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_COMPLETE,
                __id10, link, __id11, comments, __id12, likes, 0, null, __ID_createdTime, entity.getCreatedTime(), __ID_review, entity.getReview(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Written back so that putting the same object again updates this record instead of adding
        // another one.
        entity.setDbId(__assignedId);
        return __assignedId;
    }

    /**
     * Moment_ holds one instance of this factory as its cursor factory.
     */
    static final class Factory implements CursorFactory<Moment> {
        @Override
        public Cursor<Moment> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MomentCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
