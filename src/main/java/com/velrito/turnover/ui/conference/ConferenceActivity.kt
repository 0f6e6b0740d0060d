/*
 * Hosts the conference flow in one container, swapping in either an incoming-call fragment or the
 * conference fragment. When launch gets a ConferenceModel it serializes it into the Intent, and
 * onCreate then shows the incoming fragment; otherwise it shows the conference fragment.
 * showFragment records the tag it last committed and skips a repeat request for the same tag
 * unless forced. A new Intent always forces a fresh conference fragment, back presses are ignored,
 * and destroying the screen stops PushAgent's sound.
 */
package com.velrito.turnover.ui.conference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.velrito.push.PushAgent
import com.velrito.turnover.R
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.ui.basic.BaseActivity
import java.io.Serializable

class ConferenceActivity : BaseActivity() {

    companion object {

        private const val EXTRA_JOIN_CONFERENCE = "extra_join_conference"

        /**
         * Only newTask == true adds NEW_TASK, but passing a model adds it anyway.
         */
        fun launch(context: Context, newTask: Boolean? = false, joinConference: ConferenceModel? = null) {
            val intent = Intent(context, ConferenceActivity::class.java)
            if (newTask == true) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (joinConference != null) {
                // The cast picks the Serializable putExtra overload and fails at runtime if the
                // model is not Serializable.
                intent.putExtra(EXTRA_JOIN_CONFERENCE, joinConference as Serializable)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

    }

    private var conferenceFragment: ConferenceFragment? = null
    private var incomingFragment: ConferenceIncomingFragment? = null
    /**
     * Tag of the fragment in the container; it is empty until the first showFragment.
     */
    private var fragmentTag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtc_chat)

        // as? gives null for a missing or differently typed extra, which leads to the conference
        // fragment.
        val joinConferenceId: ConferenceModel? = intent.getSerializableExtra(EXTRA_JOIN_CONFERENCE) as? ConferenceModel
        if (joinConferenceId != null) {
            incomingFragment = ConferenceIncomingFragment.newInstance()
            incomingFragment?.setConference(joinConferenceId)
            showFragment(incomingFragment!!, "ConferenceIncomingFragment", true)
        } else showConferenceFragment()
    }

    /**
     * The new Intent's extras, including any join model, are not read here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showConferenceFragment(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        PushAgent.INSTANCE.stopSound()
    }

    // Back navigation is ignored on this screen
    override fun onBackPressed() {
        return
    }

    fun showConferenceFragment(force: Boolean = false) {
        // A new instance is created on every call, so a forced call drops the old fragment's
        // state.
        conferenceFragment = ConferenceFragment.newInstance()
        showFragment(conferenceFragment!!, "ConferenceFragment", force)
    }

    private fun showFragment(fragment: Fragment, tag: String, force: Boolean) {
        // Example: if fragmentTag is "ConferenceFragment", showConferenceFragment() returns here,
        // while showConferenceFragment(true) replaces the fragment.
        if (fragmentTag == tag && !force) return
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.controller, fragment, tag)
            it.commit()
        }
        // Updated right after commit, even though the commit itself runs asynchronously.
        fragmentTag = tag
    }


}
