/*
 * Writes InviteRecord objects to the ObjectBox store. put reads each string field and pairs it
 * with its property id, or with 0 when the value is null so that slot is skipped. A first native
 * call with flag 1 buffers id, originator, acceptor and content. A second call with flag 2 adds
 * desc, targetId, createdTime, status and type, writes the object under its dbId and returns the
 * id, which is stored back on the entity.
 */
package com.velrito.turnover.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class InviteRecordCursor extends Cursor<InviteRecord> {
   /**
    * Copied from InviteRecord_, whose static block fills it; this initializer loads that class
    * first if needed.
    */
   private static final InviteRecord_.InviteRecordIdGetter ID_GETTER = InviteRecord_.__ID_GETTER;
   static final int __ID_id;
   static final int __ID_originator;
   static final int __ID_acceptor;
   static final int __ID_content;
   static final int __ID_desc;
   static final int __ID_createdTime;
   static final int __ID_status;
   static final int __ID_type;
   static final int __ID_targetId;

   @Override
   public final long getId(InviteRecord record) {
      return ID_GETTER.getId(record);
   }
   @Override
   public final long put(InviteRecord entity) {
      String id = entity.getId();
      int _tmp_id = id != null ? __ID_id : 0;
      String originator = entity.getOriginator();
      int _tmp_originator = originator != null ? __ID_originator : 0;
      String acceptor = entity.getAcceptor();
      int _tmp_acceptor = acceptor != null ? __ID_acceptor : 0;
      String content = entity.getContent();
      int _tmp_content = content != null ? __ID_content : 0;
      // The first call only collects string properties; the second one writes the object and returns its id.
      this.collect400000(this.cursor, 0L, 1, _tmp_id, id, _tmp_originator, originator, _tmp_acceptor, acceptor, _tmp_content, content);
      String desc = entity.getDesc();
      int _tmp_desc = desc != null ? __ID_desc : 0;
      String targetId = entity.getTargetId();
      int _tmp_targetId = targetId != null ? __ID_targetId : 0;
      // Two string slots are used, and the other two string slots and the byte array slot get id
      // 0; createdTime, status and type fill the three long slots, and the int, float and double
      // slots are left empty.
      long _properties_id = this.collect313311(this.cursor, entity.getDbId(), 2, _tmp_desc, desc, _tmp_targetId, targetId, 0, null, 0, null, __ID_createdTime, entity.getCreatedTime(), __ID_status, entity.getStatus(), __ID_type, entity.getType(), 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
      // Keeps the entity's id in step with the store, so a later put updates the record rather
      // than inserting a new one.
      entity.setDbId(_properties_id);

      return _properties_id;
   }

   public InviteRecordCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      super(tx, cursorHandle, InviteRecord_.__INSTANCE, boxStoreForEntities);
   }

   static final class Factory implements CursorFactory<InviteRecord> {
      @Override
      public Cursor<InviteRecord> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
         return new InviteRecordCursor(tx, cursorHandle, boxStoreForEntities);
      }
   }
   static {
      // Each id is the second argument of the matching Property in InviteRecord_; for example,
      // targetId gets 4 although it sits at position 9.
      __ID_id = InviteRecord_.id.id;
      __ID_originator = InviteRecord_.originator.id;
      __ID_acceptor = InviteRecord_.acceptor.id;
      __ID_content = InviteRecord_.content.id;
      __ID_desc = InviteRecord_.desc.id;
      __ID_createdTime = InviteRecord_.createdTime.id;
      __ID_status = InviteRecord_.status.id;
      __ID_type = InviteRecord_.type.id;
      __ID_targetId = InviteRecord_.targetId.id;
   }
}
