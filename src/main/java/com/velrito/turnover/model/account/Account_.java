/*
 * Describes the ObjectBox "Account" entity: names, entity id 2, eight Property definitions with
 * dbId as key, an id getter and the factory for AccountCursor. AccountCursor takes its column ids
 * from here, and info is mapped from AccountInfo to a String column by a converter.
 */
package com.velrito.turnover.model.account;

import com.velrito.turnover.database.converter.AccountInfoConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Account". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Account_ implements EntityInfo<Account> {

    public static final String __DB_NAME = "Account";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "Account";

    public static final Class<Account> __ENTITY_CLASS = Account.class;

    public static final CursorFactory<Account> __CURSOR_FACTORY = new AccountCursor.Factory();

    /**
     * AccountCursor.getId delegates to this getter.
     */
    static final AccountIdGetter __ID_GETTER = new AccountIdGetter();

    /**
     * Declared before the properties, since each Property constructor receives it and would
     * otherwise get null.
     */
    public final static Account_ __INSTANCE = new Account_();

    public final static Property<Account> dbId = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "dbId", true, "dbId");
    public final static Property<Account> phone = new Property<>(__INSTANCE, 1, 2, String.class, "phone");
    /**
     * Stored as a String but exposed as AccountInfo. AccountInfoConverter converts in both
     * directions, and the write path skips it when info is null.
     */
    public final static Property<Account> info = new Property<>(__INSTANCE, 2, 3, String.class, "info", false, "info", AccountInfoConverter.class, AccountInfo.class);
    public final static Property<Account> createdTime = new Property<>(__INSTANCE, 3, 4, Long.TYPE, "createdTime");
    public final static Property<Account> loginTime = new Property<>(__INSTANCE, 4, 5, Long.TYPE, "loginTime");
    /**
     * Boolean property. The cursor writes it as an int, 1 or 0.
     */
    public final static Property<Account> searchMe = new Property<>(__INSTANCE, 5, 6, Boolean.TYPE, "searchMe");
    public final static Property<Account> type = new Property<>(__INSTANCE, 6, 7, Integer.TYPE, "type");
    public final static Property<Account> status = new Property<>(__INSTANCE, 7, 8, Integer.TYPE, "status");

    /**
     * Array order follows the ordinals 0 through 7.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Account>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            phone,
            info,
            createdTime,
            loginTime,
            searchMe,
            type,
            status
    };

    public final static Property<Account> __ID_PROPERTY = dbId;

    @Override
    public Class<Account> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Same text as __ENTITY_NAME and __DB_NAME; change together.
        return "Account";
    }

    @Override
    public Property<Account>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Account> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Account> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Account> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "Account";
    }

    @Override
    public int getEntityId() {
        // Must match __ENTITY_ID.
        return 2;
    }

    /**
     * Returns getDbId(), the value of the property marked as id.
     */
    static final class AccountIdGetter implements IdGetter<Account> {
        @Override
        public long getId(Account object) {
            return object.getDbId();
        }
    }

}
