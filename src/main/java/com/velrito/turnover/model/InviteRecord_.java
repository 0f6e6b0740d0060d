/*
 * Describes the InviteRecord entity to ObjectBox: its class, store name, entity id 13, ten
 * properties with positions and ids, dbId as the key, an id getter and the factory for
 * InviteRecordCursor. Every field without a constant value is set in one static block, in an order
 * that matters. The instance is created before the properties that take it, and the array and key
 * are set after those properties. InviteRecordCursor reads property ids and the id getter from
 * here when it loads.
 */
package com.velrito.turnover.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class InviteRecord_ implements EntityInfo<InviteRecord> {
   public static final Class<InviteRecord> __ENTITY_CLASS;
   public static final String __DB_NAME = "InviteRecord";
   public static final CursorFactory<InviteRecord> __CURSOR_FACTORY;
   static final InviteRecord_.InviteRecordIdGetter __ID_GETTER;
   public static final int __ENTITY_ID = 13;
   public static final String __ENTITY_NAME = "InviteRecord";
   public static final Property<InviteRecord> dbId;
   public static final Property<InviteRecord> id;
   public static final Property<InviteRecord> originator;
   public static final Property<InviteRecord> acceptor;
   public static final Property<InviteRecord> content;
   public static final Property<InviteRecord> desc;
   public static final Property<InviteRecord> createdTime;
   public static final Property<InviteRecord> status;
   public static final Property<InviteRecord> type;
   public static final Property<InviteRecord> targetId;
   public static final InviteRecord_ __INSTANCE;
   public static final Property<InviteRecord>[] __ALL_PROPERTIES;
   public static final Property<InviteRecord> __ID_PROPERTY;

   @Override
   public Class<InviteRecord> getEntityClass() {
      return __ENTITY_CLASS;
   }

   @Override
   public String getDbName() {
      return "InviteRecord";
   }

   @Override
   public Property<InviteRecord>[] getAllProperties() {
      return __ALL_PROPERTIES;
   }

   @Override
   public Property<InviteRecord> getIdProperty() {
      return __ID_PROPERTY;
   }

   @Override
   public IdGetter<InviteRecord> getIdGetter() {
      return __ID_GETTER;
   }

   @Override
   public CursorFactory<InviteRecord> getCursorFactory() {
      return __CURSOR_FACTORY;
   }

   @Override
   public int getEntityId() {
      // Must match __ENTITY_ID.
      return 13;
   }

   @Override
   public String getEntityName() {
      return "InviteRecord";
   }

   static {
      // The getters above return these fields; class initialisation finishes this block before any
      // outside code can call them.
      __ENTITY_CLASS = InviteRecord.class;
      __CURSOR_FACTORY = new InviteRecordCursor.Factory();
      __ID_GETTER = new InviteRecord_.InviteRecordIdGetter();
      // Must precede the properties, which each take this instance.
      __INSTANCE = new InviteRecord_();
      dbId = new Property(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
      id = new Property(__INSTANCE, 1, 2, String.class, "id");
      // Property ids do not follow positions here: originator is position 2 with id 5, and
      // targetId at position 9 has id 4, so the cursor always sends the id.
      originator = new Property(__INSTANCE, 2, 5, String.class, "originator");
      acceptor = new Property(__INSTANCE, 3, 6, String.class, "acceptor");
      content = new Property(__INSTANCE, 4, 7, String.class, "content");
      desc = new Property(__INSTANCE, 5, 10, String.class, "desc");
      createdTime = new Property(__INSTANCE, 6, 8, Long.TYPE, "createdTime");
      status = new Property(__INSTANCE, 7, 9, Integer.TYPE, "status");
      type = new Property(__INSTANCE, 8, 11, Integer.TYPE, "type");
      targetId = new Property(__INSTANCE, 9, 4, String.class, "targetId");
      // Order here is position order, 0 to 9; a new property needs the next position and must be
      // placed at that index.
      __ALL_PROPERTIES = new Property[]{dbId, id, originator, acceptor, content, desc, createdTime, status, type, targetId};
      __ID_PROPERTY = dbId;
   }

   static final class InviteRecordIdGetter implements IdGetter<InviteRecord> {
      @Override
      public long getId(InviteRecord record) {
         // Returns the numeric dbId that InviteRecordCursor.put writes back.
         return record.getDbId();
      }
   }
}
