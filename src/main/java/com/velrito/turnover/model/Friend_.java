/*
 * Describes the Friend entity to ObjectBox: its class, store name, entity id 3, seven properties
 * with positions and ids, dbId as the key, an id getter and the cursor factory. Field initializers
 * create the factory and the id getter before the static block runs. The static block then creates
 * the single instance before the properties that are bound to it. FriendCursor copies property ids
 * and the id getter from here.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.AccountInfoConverter;
import com.velrito.turnover.model.account.AccountInfo;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Friend_ implements EntityInfo<Friend> {
   public static final Class<Friend> __ENTITY_CLASS = Friend.class;
   public static final String __DB_NAME = "Friend";
   public static final CursorFactory<Friend> __CURSOR_FACTORY = new FriendCursor.Factory();
   /**
    * Initialised before the static block, so FriendCursor's ID_GETTER sees a non-null value once
    * this class has loaded.
    */
   static final Friend_.FriendIdGetter __ID_GETTER = new Friend_.FriendIdGetter();
   public static final int __ENTITY_ID = 3;
   public static final String __ENTITY_NAME = "Friend";
   public static final Property<Friend> dbId;
   public static final Property<Friend> id;
   public static final Property<Friend> info;
   public static final Property<Friend> remark;
   public static final Property<Friend> createdTime;
   public static final Property<Friend> type;
   public static final Property<Friend> status;
   public static final Friend_ __INSTANCE;
   public static final Property<Friend>[] __ALL_PROPERTIES;
   public static final Property<Friend> __ID_PROPERTY;

   @Override
   public Class<Friend> getEntityClass() {
      return __ENTITY_CLASS;
   }
   @Override
   public String getDbName() {
      return "Friend";
   }
   @Override
   public Property<Friend>[] getAllProperties() {
      return __ALL_PROPERTIES;
   }
   @Override
   public Property<Friend> getIdProperty() {
      return __ID_PROPERTY;
   }
   @Override
   public IdGetter<Friend> getIdGetter() {
      return __ID_GETTER;
   }
   @Override
   public CursorFactory<Friend> getCursorFactory() {
      return __CURSOR_FACTORY;
   }
   @Override
   public int getEntityId() {
      return 3;
   }
   @Override
   public String getEntityName() {
      return "Friend";
   }

   static {
      // Created before the properties because each Property is bound to this instance.
      __INSTANCE = new Friend_();
      dbId = new Property(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
      id = new Property(__INSTANCE, 1, 2, String.class, "id");
      // Stored as a String but exposed as AccountInfo through AccountInfoConverter; FriendCursor
      // performs that conversion on write.
      info = new Property(__INSTANCE, 2, 3, String.class, "info", false, "info", AccountInfoConverter.class, AccountInfo.class);
      remark = new Property(__INSTANCE, 3, 4, String.class, "remark");
      createdTime = new Property(__INSTANCE, 4, 5, Long.TYPE, "createdTime");
      type = new Property(__INSTANCE, 5, 6, Integer.TYPE, "type");
      status = new Property(__INSTANCE, 6, 7, Integer.TYPE, "status");
      // Positions run from 0 to 6 and match each property's first argument; here every id is its
      // position plus one, for example remark is position 3 with id 4.
      __ALL_PROPERTIES = new Property[]{dbId, id, info, remark, createdTime, type, status};
      __ID_PROPERTY = dbId;
   }

   static final class FriendIdGetter implements IdGetter<Friend> {
      @Override
      public long getId(Friend friend) {
         // Returns the numeric dbId, which FriendCursor.put sets after each write.
         return friend.getDbId();
      }
   }
}
