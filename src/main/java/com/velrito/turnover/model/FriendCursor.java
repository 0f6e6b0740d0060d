/*
 * Writes Friend objects to the ObjectBox store in one native call. put marks each null field with
 * property id 0 so it is skipped, and converts the AccountInfo to a string with this cursor's
 * converter. It then passes three strings and three longs together with the entity's dbId, and
 * sets the returned id back on the entity. Property ids come from Friend_ in the static block.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.AccountInfoConverter;
import com.velrito.turnover.model.account.AccountInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FriendCursor extends Cursor<Friend> {
   private static final Friend_.FriendIdGetter ID_GETTER = Friend_.__ID_GETTER;
   static final int __ID_id;
   static final int __ID_info;
   private final AccountInfoConverter infoConverter = new AccountInfoConverter();
   static final int __ID_remark;
   static final int __ID_createdTime;
   static final int __ID_type;
   static final int __ID_status;

   @Override
   public final long getId(Friend friend) {
      return ID_GETTER.getId(friend);
   }
   @Override
   public final long put(Friend entity) {
      String id = entity.getId();
      int _tmp_id = id != null ? __ID_id : 0;
      AccountInfo info = entity.getInfo();
      String _tmp_info;
      int idx_info;
      // The property id and the converted value are set together, so a null info yields neither a
      // property id nor a converter call.
      if (info != null) {
          idx_info = __ID_info;
          _tmp_info = infoConverter.convertToDatabaseValue(info);
      } else {
          idx_info = 0;
          _tmp_info = null;
      }
      String remark = entity.getRemark();
      int _tmp_remark = remark != null ? __ID_remark : 0;

      // Flag 3 combines first (1) and complete (2), so this single call both starts and finishes
      // the write. type and status go through long slots; the byte array, int, float and double
      // slots are left empty.
      long _properties_id = this.collect313311(this.cursor, entity.getDbId(), 3, _tmp_id, id, idx_info, _tmp_info, _tmp_remark, remark, 0, null, __ID_createdTime, entity.getCreatedTime(), __ID_type, entity.getType(), __ID_status, entity.getStatus(), 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
      entity.setDbId(_properties_id);
      return _properties_id;
   }

   /**
    * Binds the cursor to a native handle within the transaction, with Friend_ as the entity
    * description.
    */
   public FriendCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      super(tx, cursorHandle, Friend_.__INSTANCE, boxStoreForEntities);
   }


   static {
      __ID_id = Friend_.id.id;
      __ID_info = Friend_.info.id;
      __ID_remark = Friend_.remark.id;
      __ID_createdTime = Friend_.createdTime.id;
      __ID_type = Friend_.type.id;
      __ID_status = Friend_.status.id;
   }

   static final class Factory implements CursorFactory<Friend> {
      @Override
      public Cursor<Friend> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
         return new FriendCursor(tx, cursorHandle, boxStoreForEntities);
      }
   }
}
