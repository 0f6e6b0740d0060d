/*
 * Describes the Circle entity to ObjectBox: its class, store name and entity id, each property
 * with its position and id, which property is the key, how to read that key, and which factory
 * builds cursors. The static block creates the single Circle_ instance first, because every
 * Property is bound to it. It then builds the properties, the ordered array and the id getter.
 * CircleCursor reads the property ids and the id getter from here when it loads, so the two
 * classes must agree on field names.
 */
package com.velrito.turnover.model;

import com.velrito.turnover.database.converter.StringListConvert;
import com.velrito.turnover.database.converter.StudentInfoConverter;
import com.velrito.turnover.model.account.StudentInfo;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;

public final class Circle_ implements EntityInfo<Circle> {
    public static final Class<Circle> __ENTITY_CLASS = Circle.class;
    public static final String __DB_NAME = "Circle";
    /**
     * Created in a field initializer, which runs before the static block below.
     */
    public static final CursorFactory<Circle> __CURSOR_FACTORY = new CircleCursor.Factory();
    static final Circle_.CircleIdGetter __ID_GETTER;
    public static final int __ENTITY_ID = 7;
    public static final String __ENTITY_NAME = "Circle";
    public static final Property<Circle> dbId;
    public static final Property<Circle> id;
    public static final Property<Circle> name;
    public static final Property<Circle> student;
    public static final Property<Circle> creator;
    public static final Property<Circle> avatar;
    public static final Property<Circle> members;
    public static final Property<Circle> managers;
    public static final Property<Circle> createdTime;
    public static final Property<Circle> updateTime;
    public static final Property<Circle> joinType;
    public static final Property<Circle> status;
    public static final Property<Circle> type;
    public static final Property<Circle> anonymous;
   public static final Circle_ __INSTANCE;
   public static final Property<Circle>[] __ALL_PROPERTIES;
   public static final Property<Circle> __ID_PROPERTY;

    static {
        // Must come first: each Property below takes this instance, and would receive null if it
        // were created later.
        __INSTANCE = new Circle_();
        // The arguments are the position in __ALL_PROPERTIES, the property id the cursor sends,
        // the Java type, the name, whether it is the key, and the stored name; dbId is the only
        // property marked as the key.
        dbId = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
        id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
        name = new Property<>(__INSTANCE, 2, 3, String.class, "name");
        // Stored as a String but exposed as StudentInfo; the extra arguments name the converter
        // and the type it maps to. Its id, 15, does not follow position order, so code must use
        // .id rather than the position.
        student = new Property<>(__INSTANCE, 3, 15, String.class, "student", false, "student", StudentInfoConverter.class, StudentInfo.class);
        creator = new Property<>(__INSTANCE, 4, 4, String.class, "creator");
        avatar = new Property<>(__INSTANCE, 5, 5, String.class, "avatar");
        // Members and managers share one converter class that maps an ArrayList to a single stored
        // string.
        members = new Property<>(__INSTANCE, 6, 6, String.class, "members", false, "members", StringListConvert.class, ArrayList.class);
        managers = new Property<>(__INSTANCE, 7, 7, String.class, "managers", false, "managers", StringListConvert.class, ArrayList.class);
        createdTime = new Property<>(__INSTANCE, 8, 8, Long.TYPE, "createdTime");
        updateTime = new Property<>(__INSTANCE, 9, 9, Long.TYPE, "updateTime");
        // joinType is declared as an int property, although CircleCursor passes it through a long
        // slot.
        joinType = new Property<>(__INSTANCE, 10, 10, Integer.TYPE, "joinType");
        status = new Property<>(__INSTANCE, 11, 16, Integer.TYPE, "status");
        type = new Property<>(__INSTANCE, 12, 17, Integer.TYPE, "type");
        anonymous = new Property<>(__INSTANCE, 13, 18, Integer.TYPE, "anonymous");
        // Array order matches each property's first constructor argument, from 0 for dbId up to 13
        // for anonymous.
        __ALL_PROPERTIES = new Property[]{dbId, id, name, student, creator, avatar, members, managers, createdTime, updateTime, joinType, status, type, anonymous};
        __ID_PROPERTY = dbId;
        __ID_GETTER = new Circle_.CircleIdGetter();
    }

   @Override
   public Class<Circle> getEntityClass() {
        return __ENTITY_CLASS;
    }

   @Override
   public String getDbName() {
        // Returns the same literal as __DB_NAME; the two must stay in step.
        return "Circle";
    }

   @Override
   public Property<Circle>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Circle> getIdProperty() {
        return __ID_PROPERTY;
    }

   @Override
   public IdGetter<Circle> getIdGetter() {
        return __ID_GETTER;
    }

   @Override
   public CursorFactory<Circle> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

   @Override
   public int getEntityId() {
        // Same value as __ENTITY_ID.
        return 7;
    }

   @Override
   public String getEntityName() {
        return "Circle";
    }

   static final class CircleIdGetter implements IdGetter<Circle> {
        @Override
        public long getId(Circle circle) {
            // Reads the numeric dbId, which CircleCursor.put sets after each write.
            return circle.getDbId();
        }
    }
}
