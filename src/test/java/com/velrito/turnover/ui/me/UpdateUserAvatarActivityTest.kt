/*
 * Tests the avatar picker with custom avatars enabled and no current avatar. The grid lists every
 * default avatar plus one custom tile. Tapping the third default and confirming returns that
 * default. The custom tile leads through the dialog's second action to a pick intent and then a
 * crop intent, and confirming returns the path of the crop's output file. Results are fed back by
 * hand, so the order pick, crop, confirm matters.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_USER_AVATARS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateUserAvatarActivityTest {
    @Test
    fun defaultTileOrAlbumPhotoCroppedIsReturned() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpdateUserAvatarActivity::class.java)
            .putExtra("extra_current_avatar", "").putExtra("extra_custom_avatar", true)
        val act = Robolectric.buildActivity(UpdateUserAvatarActivity::class.java, intent).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.avatar_list)
        // Without a manual measure and layout no rows are attached, and getChildAt would return
        // null.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // The count is one more than the defaults because the custom tile sits after them, at
        // index DEFAULT_USER_AVATARS.size.
        assertEquals(DEFAULT_USER_AVATARS.size + 1, list.adapter!!.itemCount)
        list.getChildAt(2).performClick()
        act.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // Child 2 matches DEFAULT_USER_AVATARS[2] because the layout starts at the first row.
        assertEquals(DEFAULT_USER_AVATARS[2], shadowOf(act).resultIntent.getStringExtra("extra_current_avatar"))
        // the custom tile: album, then crop
        list.getChildAt(DEFAULT_USER_AVATARS.size).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.action2).performClick()
        val pick = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Returning a picked URI makes the screen start the crop step next.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        val crop = shadowOf(act).nextStartedActivity
        assertEquals("com.android.camera.action.CROP", crop.action)
        // An empty crop result is enough, because the screen reads the output URI it put on the
        // crop intent itself.
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, Intent())
        act.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // The returned value is the path of the crop's output URI, not the URI that was picked.
        assertEquals(crop.getParcelableExtra<Uri>("output")!!.path, shadowOf(act).resultIntent.getStringExtra("extra_current_avatar"))
    }
}
