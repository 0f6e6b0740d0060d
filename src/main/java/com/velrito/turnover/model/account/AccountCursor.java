/*
 * Writes Account objects to ObjectBox with one collect call that both starts and completes the
 * put, then stores the returned key on the entity. Column ids come from Account_, and the info
 * field is turned into a string by a converter before writing.
 */
package com.velrito.turnover.model.account;

import com.velrito.turnover.database.converter.AccountInfoConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor writing {@link Account} entities into the store.
 */
public final class AccountCursor extends Cursor<Account> {

    /**
     * Converts AccountInfo to its database string. It is called only when info is non-null.
     */
    private final AccountInfoConverter infoConverter = new AccountInfoConverter();

    public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Account_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Account entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Account entity) {
        String phone = entity.getPhone();
        int __id_phone = phone != null ? __ID_phone : 0;
        AccountInfo info = entity.getInfo();
        // The value slots passed with id 0 are unused. searchMe is sent as an int, 1 for true and
        // 0 for false.
        int __id_info = info != null ? __ID_info : 0;
        // Single complete put: all columns fit into one collect call
        long pk = collect313311(cursor, entity.getDbId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id_phone, phone, __id_info,
                __id_info != 0 ? infoConverter.convertToDatabaseValue(info) : null, 0, null, 0, null, __ID_createdTime,
                entity.getCreatedTime(), __ID_loginTime, entity.getLoginTime(), __ID_type, entity.getType(),
                __ID_status, entity.getStatus(), __ID_searchMe, entity.getSearchMe() ? 1 : 0, 0, 0, 0, 0.0f, 0, 0.0);
        // Writing the returned key back means a later put of this object updates the same row; a
        // dbId of 0 gets a new key.
        entity.setDbId(pk);
        return pk;
    }

    static final class Factory implements CursorFactory<Account> {
        @Override
        public Cursor<Account> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new AccountCursor(tx, cursorHandle, boxStore);
        }
    }

    private static final Account_.AccountIdGetter ID_GETTER = Account_.__ID_GETTER;

    // Property ids
    private static final int __ID_phone = Account_.phone.id;
    /**
     * These ids come from Account_ statics, which initialize before this class reads them.
     */
    private static final int __ID_info = Account_.info.id;
    private static final int __ID_createdTime = Account_.createdTime.id;
    private static final int __ID_loginTime = Account_.loginTime.id;
    private static final int __ID_searchMe = Account_.searchMe.id;
    private static final int __ID_type = Account_.type.id;
    private static final int __ID_status = Account_.status.id;

}
