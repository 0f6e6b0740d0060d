/*
 * Writes Session objects to the ObjectBox store in two native calls. The first call (flag 1)
 * passes three nullable strings, with property id 0 for any null one, plus readTime, atTime and
 * type in long slots and lastInputType, destroy and anonymous in int slots. The second call (flag
 * 2) adds urgent, writes the object under its dbId and returns its id. Booleans are sent as 1 or
 * 0. Property ids and the id getter come from Session_ when the class loads.
 */
package com.velrito.turnover.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SessionCursor extends Cursor<Session> {
   static final int __ID_id;
   static final int __ID_target;
   private static final Session_.SessionIdGetter ID_GETTER;
   static final int __ID_type;
   static final int __ID_readTime;
   static final int __ID_lastInput;
   static final int __ID_lastInputType;
   static final int __ID_destroy;
   static final int __ID_anonymous;
   static final int __ID_urgent;
   static final int __ID_atTime;

   @Override
   public final long getId(Session session) {
      return ID_GETTER.getId(session);
   }

   @Override
   public final long put(Session session) {
      String id = session.getId();
      // An id of 0 makes the native call skip that slot, so a null id, target or lastInput leaves
      // that property unwritten.
      int idPropertyId;
      if (id != null) {
         idPropertyId = __ID_id;
      } else {
         idPropertyId = 0;
      }

      String target = session.getTarget();
      int targetPropertyId;
      if (target != null) {
         targetPropertyId = __ID_target;
      } else {
         targetPropertyId = 0;
      }

      String lastInput = session.getLastInput();
      int lastInputPropertyId;
      if (lastInput != null) {
         lastInputPropertyId = __ID_lastInput;
      } else {
         lastInputPropertyId = 0;
      }

      // The first call only collects properties; the second one writes the object and returns its id.
      collect313311(this.cursor, 0L, 1, idPropertyId, id, targetPropertyId, target, lastInputPropertyId, lastInput, 0, null, __ID_readTime, session.getReadTime(), __ID_atTime, session.getAtTime(), __ID_type, (long)session.getType(), __ID_lastInputType, session.getLastInputType(), __ID_destroy, session.getDestroy(), __ID_anonymous, session.getAnonymous() ? 1 : 0, 0, 0.0F, 0, 0.0D);
      // Every long and int slot of the first call is taken, so urgent goes here in the first of
      // four long slots, and the other three get id 0.
      long _lastInsertId = collect004000(this.cursor, session.getDbId(), 2, __ID_urgent, session.getUrgent() ? 1L : 0L, 0, 0L, 0, 0L, 0, 0L);
      // Storing the returned id means a later put updates this object rather than adding another.
      session.setDbId(_lastInsertId);
      return _lastInsertId;
   }

   public SessionCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      super(tx, cursorHandle, Session_.__INSTANCE, boxStoreForEntities);
   }

   static {
      // Runs once when the class loads; reading Session_ here loads it first if needed.
      ID_GETTER = Session_.__ID_GETTER;
      __ID_id = Session_.id.id;
      __ID_target = Session_.target.id;
      __ID_type = Session_.type.id;
      __ID_readTime = Session_.readTime.id;
      __ID_lastInput = Session_.lastInput.id;
      __ID_lastInputType = Session_.lastInputType.id;
      __ID_destroy = Session_.destroy.id;
      __ID_anonymous = Session_.anonymous.id;
      __ID_urgent = Session_.urgent.id;
      __ID_atTime = Session_.atTime.id;
   }

   static final class Factory implements CursorFactory<Session> {
      @Override
      public Cursor<Session> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
         return new SessionCursor(tx, cursorHandle, boxStoreForEntities);
     }
   }
}
