/*
 * Keeps track of the one account signed in on the device. It restores that account at startup from
 * MMKV and the common database, and switches it on login, register and logout. setCurrent builds
 * one instance of every per-account manager, each keyed by the phone. releaseCurrentAccount
 * deinits and nulls all of them, wipes every stored account and clears the remembered phone.
 * syncWhenLogin is the shared path for login and register: it releases the old account, validates
 * and stores the new one through sync, seeds the new managers and opens the websocket. EventBus
 * drives socket reconnects and forced logouts, and announces account changes to the rest of the
 * app.
 */
package com.velrito.turnover.manager.account

import com.velrito.api_tools.SZAPITool
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.Keychain
import com.velrito.turnover.common.util.L
import com.velrito.turnover.database.CommonDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.manager.anonymous.AnonymousManager
import com.velrito.turnover.manager.chat.MessageManager
import com.velrito.turnover.manager.chat.SessionManager
import com.velrito.turnover.manager.circle.CircleManager
import com.velrito.turnover.manager.conference.ConferenceManager
import com.velrito.turnover.manager.device.DeviceManager
import com.velrito.turnover.manager.friend.FriendManager
import com.velrito.turnover.manager.interest.InterestManager
import com.velrito.turnover.manager.moment.MomentManager
import com.velrito.turnover.manager.other.UnreadCenter
import com.velrito.turnover.manager.push.PushBlocker
import com.velrito.turnover.manager.push.PushCenter
import com.velrito.turnover.manager.refresh.RefreshCenter
import com.velrito.turnover.manager.remoter.Remoter
import com.velrito.turnover.manager.reply.ReplyManager
import com.velrito.turnover.manager.rtc.RTCManager
import com.velrito.turnover.manager.silenttask.SilentTasker
import com.velrito.turnover.manager.vision.VisionManager
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.model.account.folderPath
import com.velrito.turnover.network.hasNetwork
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.UrlProvider
import com.velrito.turnover.network.http.login
import com.velrito.turnover.network.http.logout
import com.velrito.turnover.network.http.register
import com.velrito.turnover.network.http.response.LoginResultModel
import com.velrito.turnover.network.websocket.WSResponseHandler
import com.velrito.turnover.network.websocket.core.WSRequestProvider
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Date

class AccountManager private constructor() {
    val db: CommonDatabase = Database.INSTANCE.common

    /**
     * The default MMKV instance, created on first use, holds the remembered phone and the
     * per-phone setupClass flags.
     */
    private val mmkv : MMKV by lazy {
        MMKV.defaultMMKV()
    }

    /**
     * Loaded once at construction from the common database and kept in step with allAccountsDic
     * and the database by sync and releaseCurrentAccount. releaseCurrentAccount deletes every
     * stored account before sync adds the new one, so after a login this holds at most one entry.
     */
    private var allAccounts = db.getAllAccounts().toMutableList()
    /**
     * The same accounts keyed by phone, used by getAccount and alreadyExist; a later account with
     * the same phone overwrites an earlier one here.
     */
    private var allAccountsDic = allAccounts.associateBy { it.phone } as HashMap<String, AccountModel>
    /**
     * Persisted in MMKV so the signed-in phone survives restarts. Reads give an empty string when
     * nothing is stored, and the setter is reached only from init, setCurrent and
     * releaseCurrentAccount.
     */
    internal var currentPhone: String
        get() {
            return mmkv.decodeString("AccountManager/currentPhone") ?: ""
        }
        private set(value) {
            mmkv.encode("AccountManager/currentPhone", value)
        }

    /**
     * Read and written under a key built from currentPhone, so it reaches a given account's value
     * only while that account is current.
     */
    var setupClass: Boolean
        get() = mmkv.decodeBool("AccountManager/setupClass/$currentPhone")
        set(value) {
            mmkv.encode("AccountManager/setupClass/$currentPhone", value)
        }

    var currentAccount: AccountModel? = null
        private set
    /**
     * True only when the stored phone has more than nine characters: an 11-digit number gives
     * true, and the cleared phone after release gives false.
     */
    val hasAccount: Boolean
        get() {
            return currentPhone.length > 9
        }

    /**
     * Needs hasAccount, then either student data in the account info or the setupClass flag; a
     * restored account with null students and the flag unset gives false.
     */
    val hasClass: Boolean
        get() {
            if (!hasAccount) {
                return false
            }
            return currentAccount?.info?.students != null || setupClass
        }
    /**
     * Also requires the account type to equal 2; a null account or null type counts as 0 and gives
     * false.
     */
    val hasAuth: Boolean
        get() = hasClass && (currentAccount?.type ?: 0) == 2


    /**
     * Each current* manager below is created in setCurrent for the current phone and set back to
     * null in releaseCurrentAccount, so all are null while no account is set.
     */
    var currentUrlProvider : UrlProvider? = null
        private set

    var currentSessionManager: SessionManager? = null
        private set
    var currentMessageManager: MessageManager? = null
        private set
    var currentRTCManager: RTCManager? = null
        private set
    var currentFriendManager: FriendManager? = null
        private set
    var currentCircleManager : CircleManager? = null
        private set

    var currentInterestManager : InterestManager? = null
        private set

    var currentAnonymousManager : AnonymousManager? = null
        private set

    var currentMomentManager : MomentManager? = null
        private set

    var currentVisionManager : VisionManager? = null
        private set

    var currentPushBlocker : PushBlocker? = null
        private set

    var currentDevice : DeviceManager? = null
        private set

    var currentUnreadCenter : UnreadCenter? = null
        private set

    var currentRemoter : Remoter? = null
        private set

    var currentRefreshCenter : RefreshCenter? = null
        private set

    var currentReplyManager : ReplyManager? = null
        private set

    var currentSilentTasker : SilentTasker? = null
        private set

    var currentConferenceManager : ConferenceManager? = null
        private set

    /**
     * Not opened on creation; connectSocket connects it once the URL provider delivers the socket
     * URI.
     */
    var currentSocket : WSRequestProvider<WSResponseHandler>? = null
        private set

    /**
     * Delivered on the main thread. App activation and network changes both reconnect the socket.
     * The device-invalid event expects an Int in obj1, and a null or non-Int value makes the cast
     * throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_application_active" -> {
                connectSocket()
            }
            "event_network_changed" -> {
                connectSocket()
            }
            "event_current_device_invalid" -> {
                val result = event.obj1 as Int
                logoutInvalidDevice(result)
            }
            else -> {

            }
        }
    }

    /**
     * Restores the phone remembered in MMKV only when it is also found among the database
     * accounts; otherwise the phone is cleared so hasAccount is false. EventBus registration comes
     * last, after the restore and its first connectSocket.
     */
    init {
        if (currentPhone.isNotEmpty()) {
            val account = getAccount(currentPhone)
            if (account != null) {
                setCurrent(account)
                activeCurrentAccount()
            } else {
                currentPhone = ""
            }
        } else {
            currentPhone = ""
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Disconnects through socketProvider and stops EventBus delivery; the per-account managers are
     * left as they are.
     */
    fun deinit() {
        socketProvider.disconnect()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns false without touching any state when the phone, name or avatar is empty or the
     * token is null. Otherwise the account moves to the front of allAccounts, after any older
     * entry with the same phone is removed. It is then stamped with a login time, written to the
     * database, has its token stored in the Keychain under "<phone>.token", and is made current.
     */
    private fun sync(account: AccountModel): Boolean {
        if (account.phone.isEmpty()) {
            return false
        }
        if (account.info.name.isEmpty()) {
            return false
        }
        if (account.info.avatar.isEmpty()) {
            return false
        }
        account.token?.let {
            val existingAccount = alreadyExist(account.phone)
            if (existingAccount != null) {
                allAccounts.remove(existingAccount)
            }
            allAccounts.add(0, account)
            allAccountsDic[account.phone] = account

            // Stamped before the database write so the stored row carries the login time.
            account.loginTime = Date().trueTime
            //保存数据库
            this.db.insertOrReplace(account)

            // setCurrent reads this Keychain entry back for SZAPITool, so it must be written
            // before the call below.
            Keychain.set("${account.phone}.token", it)

            setCurrent(account)
            return true
        }
        return false
    }

    /**
     * Posts the will-change event before any field changes. The account's folder and per-account
     * database store are prepared before the managers are constructed.
     */
    private fun setCurrent(account: AccountModel) {
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_WILL_CHANGE))
        currentPhone = account.phone
        currentAccount = account
        addFolder(account)
        Database.INSTANCE.initAccountStore(currentPhone)

        // Registers with the token saved by sync; when the Keychain has no token for the phone,
        // the device id for that phone is passed instead.
        SZAPITool.registerApp(currentPhone, Keychain.string("$currentPhone.token") ?: DeviceManager.deviceId(currentPhone))

        currentUrlProvider = UrlProvider(currentPhone)
        currentSessionManager = SessionManager(currentPhone)
        currentMessageManager = MessageManager(currentPhone)
        currentRTCManager = RTCManager(currentPhone)
        currentFriendManager = FriendManager(currentPhone)
        currentCircleManager = CircleManager(currentPhone)
        currentInterestManager = InterestManager(currentPhone)
        currentAnonymousManager = AnonymousManager(currentPhone)
        currentMomentManager = MomentManager(currentPhone)
        currentVisionManager = VisionManager(currentPhone)
        currentPushBlocker = PushBlocker(currentPhone)
        currentDevice = DeviceManager(currentPhone)
        currentUnreadCenter = UnreadCenter(currentPhone)
        currentRemoter = Remoter(currentPhone)
        currentReplyManager = ReplyManager(currentPhone)
        currentSilentTasker = SilentTasker(currentPhone)
        currentConferenceManager = ConferenceManager(currentPhone)
        currentRefreshCenter = RefreshCenter(currentPhone)
        currentSocket = WSRequestProvider(currentPhone)

        L.i(TAG, "当前账号: ${currentPhone}, 设备id: ${currentDevice?.deviceId}")
        L.i(TAG, "当前主目录: ${currentAccount?.folderPath ?: "error"}")
    }

    /**
     * Opens the websocket and activates the anonymous manager; called after the restore in init
     * and after a successful syncWhenLogin.
     */
    private fun activeCurrentAccount() {
        connectSocket()
        currentAnonymousManager?.active()
    }

    /**
     * Clears the remembered phone first, so hasAccount turns false before the managers go away.
     * The socket is cleaned before the managers and deinitialized after them. Every account is
     * then deleted from the database and from both in-memory collections, so getAccount returns
     * null for any phone.
     */
    internal fun releaseCurrentAccount() {
        currentPhone = ""
        currentAccount = null

        currentSocket?.apply {
            clean(true)
        }

        currentUrlProvider?.deinit()
        currentUrlProvider = null

        currentSessionManager?.deinit()
        currentSessionManager = null

        currentMessageManager?.deinit()
        currentMessageManager = null

        currentRTCManager?.deinit()
        currentRTCManager = null

        currentFriendManager?.deinit()
        currentFriendManager = null

        currentCircleManager?.deinit()
        currentCircleManager = null

        currentInterestManager?.deinit()
        currentInterestManager = null

        currentAnonymousManager?.deinit()
        currentAnonymousManager = null

        currentMomentManager?.deinit()
        currentMomentManager = null

        currentVisionManager?.deinit()
        currentVisionManager = null

        currentPushBlocker?.deinit()
        currentPushBlocker = null

        currentUnreadCenter?.deinit()
        currentUnreadCenter = null

        currentRemoter?.deinit()
        currentRemoter = null

        currentRefreshCenter?.deinit()
        currentRefreshCenter = null

        currentDevice?.deinit()
        currentDevice = null

        currentReplyManager?.deinit()
        currentReplyManager = null

        currentSilentTasker?.deinit()
        currentSilentTasker = null

        currentConferenceManager?.deinit()
        currentConferenceManager = null

        currentSocket?.deinit()
        currentSocket = null

        PushCenter.INSTANCE.clean()

        SZAPITool.unregisterApp()

        db.deleteAllAccounts()
        allAccounts.clear()
        allAccountsDic.clear()
    }

    /**
     * Creates the account's folder along with any missing parent folders; an existing folder is
     * left as it is.
     */
    private fun addFolder(account: AccountModel) {
        val folderPath = File(account.folderPath)
        if (!folderPath.exists()) {
            folderPath.mkdirs()
        }
    }

    private fun alreadyExist(phone: String): AccountModel? {
        return allAccountsDic[phone]
    }

    fun getAccount(id: String): AccountModel? {
        return allAccountsDic[id]
    }

    /**
     * Updates the remark of the friend with this id through the current FriendManager. A null
     * remark is sent as an empty string, the result is ignored, and nothing happens when no
     * account is set.
     */
    fun changeRemark(id: String, remark: String?) {
        currentFriendManager?.updateFriendRemark(remark ?: "", id) { _, _ -> }
    }

    /**
     * With no network, an open socket is disconnected and nothing else happens; with no account it
     * returns at once. Otherwise it requests the socket URI and connects on the global queue. It
     * also replaces the socketUriChanged handler, so a later URI change updates the connection
     * with the same query. Example: a phone P with no device manager gives the query
     * id=P&deviceId=noneid&os=ANDROID&version=<app version name>.
     */
    private fun connectSocket() {
        if (!hasNetwork) {
            this.currentSocket?.apply {
                disconnect()
            }
            return
        }
        if (!hasAccount) {
            return
        }

        // Falls back to the text noneid when there is no device manager or it has no id.
        val deviceId = currentDevice?.deviceId ?: "noneid"
        val version = appContext.appVersionName

        currentUrlProvider?.getSocketUri(true) { result ->
            DispatchQueue.global.postRunnable {
                currentSocket?.connect("$result?id=${currentPhone}&deviceId=${deviceId}&os=ANDROID&version=${version}")
            }
        }
        currentUrlProvider?.socketUriChanged = { result ->
            DispatchQueue.global.postRunnable {
                currentSocket?.update("$result?id=${currentPhone}&deviceId=${deviceId}&os=ANDROID&version=${version}")
            }
        }
    }

    /**
     * Releases the account before showing the dialog with the result code, then tells listeners
     * the account has logged out.
     */
    private fun logoutInvalidDevice(result: Int) {
        releaseCurrentAccount()
        appContext.showLogoutDialog(result)
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
    }

    /**
     * Completes with false and a message when no account is set or a group video is running;
     * otherwise asks the server to log out this device. The reply is handled on the main thread.
     * Only on success is the account released and, when post is true, the logout event posted.
     * Completion always receives the result and the code text, or an empty string.
     */
    fun logout(post: Boolean = true, completion: (result: Boolean, msg: String) -> Unit) {
        currentAccount?.also {
            if (conferenceManager.inConference) {
                completion(false, "正在进行群视频，请先结束")
                return
            }
            ApiHelper.INSTANCE.logout(DeviceManager.deviceId(it.phone)) { result, code ->
                DispatchQueue.main.post {
                    if (result) {
                        releaseCurrentAccount()
                        if (post) {
                            EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
                        }
                    }
                    completion(result, code ?: "")
                }
            }
        } ?: completion(false, "未登录")
    }
    /**
     * Completion codes: 1 when the server accepts and syncWhenLogin succeeds, 0 when it accepts
     * but the account fails sync, and -1 on server failure with its message. Logging in to the
     * phone already current completes with -1 at once. A null phone or code returns without ever
     * calling completion. Completions on the server path are posted to the main thread, while
     * syncWhenLogin runs on whichever thread delivers the callback.
     */
    fun login(phone: String?, code: String?, completion: (result: Int, phone: String?, msg: String?) -> Unit) {
        val callback : (result: LoginResultModel?, sign: Boolean, msg: String?) -> Unit = { result: LoginResultModel?, sign: Boolean, msg: String? ->
            if (sign) {
                val synced = syncWhenLogin(result)
                if (synced) {
                    DispatchQueue.main.post {
                        completion(1, result?.phone, null)
                    }
                }
                else {
                    DispatchQueue.main.post {
                        completion(0, result?.phone, null)
                    }
                }
            }
            else {
                DispatchQueue.main.post {
                    completion(-1, null, msg)
                }
            }
        }
        if ((phone != null) && (code != null)) {
            if (phone != currentPhone) {
                // Uses the device id stored for the phone being logged in, not the one for the
                // current phone.
                val deviceId = DeviceManager.deviceId(phone)
                ApiHelper.INSTANCE.login(phone, code, deviceId, callback)
            }
            else {
                completion(-1, phone, "这个账号已经登录")
            }
        }
    }

    /**
     * On success the account is synced, a welcome is sent through the new session manager, and
     * completion gets true. Completion gets true even when sync returned false; in that case
     * currentSessionManager is null and no welcome is sent. Completion is called on the API
     * callback's thread, not posted to main.
     */
    fun register(phone: String, info: AccountInfo, completion: (result: Boolean, msg: String?) -> Unit) {
        val deviceId = DeviceManager.deviceId(phone)
        ApiHelper.INSTANCE.register(phone, info, deviceId) { result, loginResult, _ ->
            if (result == ApiResult.SUCCESSFUL) {
                syncWhenLogin(loginResult)
                currentSessionManager?.welcome()
                completion(true, null)
            }
            else {
                completion(false, "注册失败")
            }
        }
    }

    /**
     * Saves the device id the server sent for that phone when both are present. A result with an
     * account releases the current account before sync runs, so if sync rejects the new account
     * the user is left signed out. On success the server's friend, circle, interest and blacklist
     * data seed the new managers, push is prepared, the socket is opened and DID_CHANGED is
     * posted. Returns false when the result or its account is null.
     */
    internal fun syncWhenLogin(loginResult: LoginResultModel?): Boolean {
        if (loginResult?.phone != null && loginResult?.deviceId != null) {
            DeviceManager.setDeviceId(loginResult?.deviceId!!, loginResult?.phone!!)
        }
        loginResult?.also {
            it.account?.also { account ->
                releaseCurrentAccount()
                val result = sync(account)
                if (result) {
                    friendManager.sync(it.friends)
                    circleManager.sync(it.circles)
                    interestManager.sync(it.interests, true)
                    pushBlocker.sync(it.backup?.blackList)
                    PushCenter.INSTANCE.preparePush(account.phone)
                    activeCurrentAccount()
                    EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_DID_CHANGED))
                }
                return result
            }
        }
        return false
    }

    // Holder that creates the single shared instance
    private object Singleton {
        val value = AccountManager()
    }

    /**
     * Event names used on EventBus: setCurrent posts WILL_CHANGE, syncWhenLogin posts DID_CHANGED,
     * and both logout paths post LOGOUT. INSTANCE reads the holder, so every caller shares one
     * AccountManager.
     */
    companion object {
        const val EVENT_CURRENT_ACCOUNT_WILL_CHANGE = "event_current_account_will_change"
        const val EVENT_CURRENT_ACCOUNT_DID_CHANGED = "event_current_account_did_changed"
        const val EVENT_CURRENT_ACCOUNT_INFO_CHANGED = "event_current_account_info_changed"
        const val EVENT_CURRENT_ACCOUNT_LOGOUT = "event_current_account_logout"
        private const val TAG = "AccountManager"
        val INSTANCE = Singleton.value
    }

}
