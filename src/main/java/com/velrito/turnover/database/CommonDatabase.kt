/*
 * Owns the app-wide ObjectBox store named Common in the app's db directory. It keeps boxes for
 * accounts, pending websocket requests and upload tasks. Accounts are matched by phone, requests
 * by their header id, and upload tasks by a digest of the file at their path. Upserts copy the
 * stored dbId into a model whose dbId is 0, so put replaces the existing row.
 */
package com.velrito.turnover.database

import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.getDbDir
import com.velrito.turnover.common.extension.getDigest
import com.velrito.turnover.manager.MyObjectBox
import com.velrito.turnover.model.Upload
import com.velrito.turnover.model.UploadModel
import com.velrito.turnover.model.Upload_
import com.velrito.turnover.model.account.Account
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.model.account.Account_
import com.velrito.turnover.network.websocket.core.Request
import com.velrito.turnover.network.websocket.core.Request_
import com.velrito.turnover.network.websocket.core.WSRequest

import io.objectbox.Box

import java.io.File

class CommonDatabase {
    /**
     * The store is built as soon as CommonDatabase is constructed, while each box is created
     * lazily on first use.
     */
    private val boxStore = MyObjectBox.builder()
            .androidContext(appContext)
            .baseDirectory(appContext.getDbDir())
            .name("Common")
            .build()

    private val accountBox: Box<Account> by lazy {
        boxStore.boxFor(Account::class.java)
    }
    private val requestBox: Box<Request> by lazy {
        boxStore.boxFor(Request::class.java)
    }
    private val uploadBox: Box<Upload> by lazy {
        boxStore.boxFor(Upload::class.java)
    }

    fun insertOrReplace(model: AccountModel) {
        if (model.dbId == 0L) {
            model.dbId = accountBox.query().equal(Account_.phone, model.phone).build().property(Account_.dbId).findLong() ?: 0L
        }
        accountBox.put(model.toEntity())
    }

    /**
     * id is compared against the phone field. An unknown id leaves the table untouched.
     */
    fun updateAccount(id: String, info: AccountInfo) {
        val account = accountBox.query().equal(Account_.phone, id).build().findFirst()
        if (account != null) {
            account.info = info
            accountBox.put(account)
        }
    }

    fun updateAccount(id: String, searchMe: Boolean) {
        val account = accountBox.query().equal(Account_.phone, id).build().findFirst()
        if (account != null) {
            account.searchMe = searchMe
            accountBox.put(account)
        }
    }

    fun deleteAllAccounts() {
        accountBox.removeAll()
    }

    /**
     * Most recent loginTime comes first.
     */
    fun getAllAccounts(): List<AccountModel> {
        val builder = accountBox.query()
        builder.orderDesc(Account_.loginTime)
        return builder.build().find().map {
            it.toModel()
        }
    }

    fun getAccount(phone: String): AccountModel? {
        return accountBox.query().equal(Account_.phone, phone).build().findFirst()?.toModel()
    }

    fun insert(request: WSRequest) {
        requestBox.put(request.toEntity())
    }

    /**
     * Returns an empty list when the store is closed. Rows come back in id order, and any row
     * whose toModel yields null is dropped.
     */
    fun getAllRequests(): List<WSRequest> {
        val requests = ArrayList<WSRequest>()
        if (!boxStore.isClosed) {
            requests.addAll(requestBox.query().order(Request_.id).build().find().mapNotNull {
                it.toModel()
            })
        }
        return requests
    }

    /**
     * Removes every stored row whose requestId equals the request's header id.
     */
    fun delete(request: WSRequest) {
        val query = requestBox.query().equal(Request_.requestId, request.header.id).build()
        requestBox.remove(query.find())
    }

    fun deleteAllRequests() {
        requestBox.removeAll()
    }

    fun newUploadTask(model: UploadModel) {
        uploadBox.put(model.toEntity())
    }

    /**
     * Hashes the file at path. If getDigest yields null, this returns null without querying. When
     * several rows share the digest, the last one found is used.
     */
    fun getUploadTask(path: String): UploadModel? {
        return File(path).getDigest()?.let { digest ->
            uploadBox.query()
                    .equal(Upload_.digest, digest).build()
                    .find().lastOrNull()?.toModel()
        }
    }

    /**
     * If the file cannot be digested or no row has its digest, dbId stays 0 and put inserts a new
     * row.
     */
    fun updateUploadTask(model: UploadModel) {
        if (model.dbId == 0L) {
            model.dbId = File(model.path).getDigest()?.let {
                uploadBox.query().equal(Upload_.digest, it).build()
                    .property(Upload_.dbId).findLong()
            } ?: 0L
        }
        uploadBox.put(model.toEntity())
    }
}
