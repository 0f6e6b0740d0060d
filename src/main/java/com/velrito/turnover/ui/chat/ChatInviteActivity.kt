/*
 * Lists the phone's contacts so the user can add the registered ones as friends or text an invite
 * to the others. Once READ_CONTACTS is granted, loadContact reads contacts on an IO thread and
 * getUsersInfo checks every number with the server. It marks matches as registered, drops current
 * friends and the user's own number, sorts by label, and passes the list to showContacts for the
 * adapter and letter slide. The search bar filters names locally, or for a mobile number runs
 * netSearch, which fills a single-result panel. The contacts and currentSearchKey fields carry
 * state between these steps.
 */
package com.velrito.turnover.ui.chat

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.contact.ContactModel
import com.velrito.turnover.common.contact.ContactProvider
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.runIO
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.sendSMS
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.getFriendsInfo
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.decoration.LetterDecoration
import com.velrito.turnover.widget.decoration.LetterShowListener
import com.velrito.turnover.widget.search.TurnoverSearchBar

import kotlinx.android.synthetic.main.activity_chat_invite.*

class ChatInviteActivity : BaseActivity() {

    private lateinit var layoutManager: LinearLayoutManager
    private val decoration = LetterDecoration()
    private var searchContacts: List<ContactModel> = ArrayList()
    // Number last passed to netSearch; the result panel's click listeners read it when clicked, so
    // they always act on the latest searched number.
    private var currentSearchKey: String = ""

    private fun sendInviteSms(number: String) {
        // The empty check short-circuits before isMobile, so an unset currentSearchKey sends
        // nothing.
        if (number.isNotEmpty() && number.isMobile()) {
            sendSMS(number, "邀请---->> 文案缺失")
        }
    }

    private fun inviteFriend(number: String) {
        showLoading()
        // The friend looked up by number is passed on; loading stays visible until the callback's
        // success flag chooses which toast to show.
        friendManager.inviteFriend(friendManager.getFriend(number), "", null) { successful, _ ->
            dismissLoading()
            if (successful) {
                toast("好友邀请已发送")
            } else {
                toast("邀请好友失败")
            }
        }
    }

    // Built at field initialisation; bind routes a tap on a registered contact to inviteFriend and
    // on any other contact to sendInviteSms, both with the contact's number.
    private val adapter: ChatInviteAdapter =
        ChatInviteAdapter(
            { inviteFriend(it) },
            { sendInviteSms(it) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_invite)

        title_bar.setLeftClickListener { finish() }

        // Fullscreen on M and later would put the title bar under the status bar, so it is padded
        // down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerview.addItemDecoration(decoration)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter
        // The callback gets true when granted; a refusal closes the screen, since the list has no
        // other data source.
        this.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS)){
            if(it){
                loadContact()
            }else{
                toast("请允许权限")
                finish()
            }
        }
        val searchBar = findViewById<TurnoverSearchBar>(R.id.search_bar)
        searchBar.setOnSearchListener(object : TurnoverSearchBar.OnSearchListener {
            // Hides the letter slide and flags the decoration, then invalidates decorations so the
            // letter headers are redrawn for the search state.
            override fun onSearchStart() {
                slide.visibility = View.GONE
                decoration.isSearching = true
                recyclerview.invalidateItemDecorations()
            }

            override fun onSearchStop() {
                slide.visibility = View.VISIBLE
                decoration.isSearching = false
                recyclerview.visibility = View.VISIBLE
                recyclerview.invalidateItemDecorations()
                // Restores the full list; if contacts is still null, the adapter keeps whatever
                // the last search left.
                contacts?.let { adapter.reset(it) }
            }

            override fun onSearch(keywords: String) {
                // A mobile number is looked up on the server and the local list hidden; any other
                // text filters names by case-sensitive substring. An empty keyword matches every
                // name, so all contacts come back.
                if (keywords.isNotEmpty() && keywords.isMobile()) {
                    recyclerview.visibility = View.GONE
                    netSearch(keywords)
                } else {
                    hideNet()
                    adapter.reset(mutableListOf<ContactModel>())
                    contacts?.forEach {
                        if (it.displayName.contains(keywords)) {
                            adapter.add(it)
                        }
                    }
                }
            }
        }, true)
    }

    private fun hideNet(){
        layout_net.visibility = View.GONE
        layout_net_empty.visibility = View.GONE
    }
    private fun showNet(){
        layout_net.visibility = View.VISIBLE
        layout_net_empty.visibility = View.GONE
    }
    private fun showNetEmpty(){
        layout_net_empty.visibility = View.VISIBLE
        layout_net.visibility = View.GONE
    }
    // Only the first returned model fills the panel. A non-success result just dismisses loading,
    // so the panels keep their previous state.
    private fun netSearch(key:String) {
        if (key.isNotEmpty() && key.isMobile()) {
            currentSearchKey = key
            showLoading()
            ApiHelper.INSTANCE.getFriendsInfo(listOf(key), 1){
                // The API callback may run off the main thread, so all view updates are posted
                // with runOnUiThread.
                apiResult: ApiResult, friendModels: List<FriendModel>? -> runOnUiThread {
                dismissLoading()
                if(apiResult == ApiResult.SUCCESSFUL){
                    if(!friendModels.isNullOrEmpty()){
                        showNet()
                        val friendModel = friendModels.firstOrNull()
                        if(friendModel != null){
                            avatar.loadImageForAvatar(friendModel.info.avatar, R.mipmap.ic_default_avatar, false)
                            tv_name.text = friendModel.info.name
                            tv_school.text = friendModel.info.students?.firstOrNull()?.schoolName
                            // type 0 or 1 means the user is already a friend
                            val attention = friendModel.type == 0 || friendModel.type == 1
                            tv_invite.let {
                                if (attention) {
                                    it.isClickable = false
                                    it.isSelected = true
                                    it.text = "已加"
                                } else {
                                    it.isSelected = false
                                    it.text = "加Ta"
                                }
                            }
                        }
                    }else{
                        showNetEmpty()
                    }
                }
            }}
        }
        // Listeners are replaced on every call and read currentSearchKey at click time, not the
        // key captured here.
        tv_action.setOnClickListener {
            sendInviteSms(currentSearchKey)
        }
        tv_invite.setOnClickListener {
            if (currentSearchKey.isNotEmpty() && currentSearchKey.isMobile()) {
                inviteFriend(currentSearchKey)
            }
        }
    }

    // Null until loadContact finishes; after a successful lookup with results it is replaced by
    // the filtered, sorted list.
    internal var contacts: List<ContactModel>? = null

    private fun loadContact() {
        showLoading()
        runIO {
            // Loaded on the IO thread; runMain then moves back to the main thread before any view
            // is touched.
            contacts = ContactProvider().loadContacts()
            runMain {
                if (contacts.isNullOrEmpty().not()) {
                    // Loading stays visible here; getUsersInfo dismisses it in its own callback.
                    getUsersInfo(contacts!!)
                } else {
                    dismissLoading()
                    toast("暂无联系人数据")
                    empty.visibility = View.VISIBLE
                }
            }
        }
    }

    internal fun getUsersInfo(contacts: List<ContactModel>){
        val ids = contacts.map {
            it.number
        }
        // For duplicate numbers associateBy keeps the last contact. With two entries for one
        // number, only the second is marked registered, but both stay in the list.
        val s = contacts.associateBy {
            it.number
        }
        ApiHelper.INSTANCE.getFriendsInfo(ids, 1) { apiResult: ApiResult, friendModels: List<FriendModel>? ->
            if(apiResult == ApiResult.SUCCESSFUL){
                if(!friendModels.isNullOrEmpty()) {
                    friendModels.forEach {
                        // Server results are matched to contacts by comparing FriendModel.id with
                        // the contact number.
                        val contactModel = s[it.id]
                        if (contactModel != null) {
                            contactModel.registered = true
                            // registered contacts sort before the lettered ones
                            contactModel.label = Char.MIN_VALUE
                            contactModel.avatar = it.info.avatar
                            contactModel.school = it.info.students?.firstOrNull()?.schoolName
                        }
                    }
                    // With no current account phone, a fixed string is compared instead of null.
                    val currentAccountNumber = accountManager.currentAccount?.phone?:"error"
                    val list = friendManager.allFriends.map {
                        it.id
                    }
                    // sortedBy is stable, so contacts sharing a label keep their loaded order.
                    // Example labels B, MIN, A become MIN, A, B.
                    this.contacts = contacts.filter {
                        !list.contains(it.number) && it.number != currentAccountNumber
                    }.sortedBy {
                        it.label
                    }
                    friendManager.updateFriendsInfo(friendModels)
                }
                // If the call succeeds but returns no models, this.contacts is still the
                // unfiltered, unsorted loaded list.
                runOnUiThread {
                    showContacts(this.contacts)
                    dismissLoading()
                }
            }else{
                runOnUiThread {
                    // On failure the list is shown unfiltered, with no contact marked registered.
                    showContacts(contacts)
                    dismissLoading()
                }
            }
        }
    }

    internal fun showContacts(contacts:List<ContactModel>?) {
        // addAll appends rather than resets, so this relies on being called once per load; null or
        // empty input leaves the list and slide untouched.
        if (contacts != null && contacts.isNotEmpty()) {
            adapter.addAll(contacts)
            setupSlide(contacts)
        }
    }

    private fun setupSlide(contacts: List<ContactModel>) {
        // Labels are kept in first-seen order, which after the sort is ascending. Example: labels
        // MIN, A, A, B give slide letters MIN, A, B.
        val chars = mutableListOf<Char>()
        contacts.forEach {
            if (chars.contains(it.label).not()) {
                chars.add(it.label)
            }
        }
        slide.visibility = View.VISIBLE
        slide.setLetters(chars)
        slide.setSliding { char ->
            val position = (0 until adapter.itemCount).firstOrNull {
                char == adapter.getItem(it).label
            } ?: 0
            layoutManager.scrollToPositionWithOffset(position, 0)
        }
    }
    // Both callbacks receive the contact's phone number.
    class ChatInviteAdapter(val addFriend: (String) -> Unit, val invite: (String) -> Unit) :
        BaseAdapter<ContactModel, ChatInviteAdapter.ViewHolder>(), LetterShowListener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.adapter_chat_invite))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        /**
         * Lets the letter decoration ask for the label of the row at a given position.
         */
        override fun onLetterShow(position: Int): Char = getItem(position).label

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            private val avatar: ImageView = view.findViewById(R.id.avatar)
            private val tvName: TextView = view.findViewById(R.id.tv_name)
            private val tvSchool: TextView = view.findViewById(R.id.tv_school)
            private val tvAction: TextView = view.findViewById(R.id.tv_action)

            fun bind(contact: ContactModel) {
                avatar.loadImageForAvatar(contact.avatar, R.mipmap.ic_default_avatar, false)
                tvName.text = contact.displayName
                tvAction.text = if (contact.registered) "加TA" else "邀请"
                // The selected state follows the registration flag, so the button's look matches
                // its action.
                tvAction.isSelected = contact.registered
                // The school line is set and shown only for registered contacts; others hide it
                // instead of showing stale text from a recycled view.
                tvSchool.visibility = (if (contact.registered){
                    tvSchool.text = contact.school
                    View.VISIBLE
                }else{
                    View.GONE
                })
                // The listener captures the contact bound here; rebinding the holder replaces it,
                // so a recycled row never acts on an old contact.
                tvAction.setOnClickListener {
                    doWithPosition {
                        if (contact.registered) {
                            addFriend(contact.number)
                        } else {
                            invite(contact.number)
                        }
                    }
                }
            }
        }
    }
}
