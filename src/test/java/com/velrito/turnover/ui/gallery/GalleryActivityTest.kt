/*
 * Runs the photo picker against a fake media store. Media answers image queries with the rows in
 * images, and GalleryActivity is launched for a result allowing one image and no video. Two rows
 * are selected, and only the first must come back as a path in the result intent.
 */
package com.velrito.turnover.ui.gallery

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    /**
     * Kept in the companion because Robolectric creates the Media instance itself. The test sets
     * it before registering the provider, and Media.query returns this same cursor.
     */
    companion object { var images: Cursor? = null }

    /** The device's media store, holding [images]. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the external images URI gets the cursor, and every other URI gets null.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) images else null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickedPhotoIsReturnedAndTheLimitHolds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.MediaColumns.SIZE)
        // Three rows share bucket "c". The final assertion expects position 1 to be a.jpg, which
        // fits a newest-first order by DATE_TAKEN: c.txt 3000, a.jpg 2000, b.png 1000.
        images = MatrixCursor(cols).apply {
            addRow(arrayOf(1L, "/sdcard/DCIM/Camera/a.jpg", "c", "Camera", 2000L, 1000L))
            addRow(arrayOf(2L, "/sdcard/DCIM/Camera/b.png", "c", "Camera", 1000L, 1000L))
            addRow(arrayOf(3L, "/sdcard/DCIM/Camera/c.txt", "c", "Camera", 3000L, 1000L))
        }
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        GalleryActivity.launch(host, 5, maxImage = 1, maxVideo = 0)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val gallery = TestServer.start<GalleryActivity>(intent)
        val list = gallery.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor { list.adapter?.itemCount == 3 }
        // RecyclerView creates view holders only during layout, so a 1080 by 1920 pass is forced
        // before findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val (a, b) = listOf(1, 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.layout_select) }
        a.performClick()
        b.performClick()
        // With maxImage = 1, the first click selects a.jpg and the second is turned away, leaving
        // one selection.
        assertEquals(1, gallery.viewModel.selectedPhotos.size)
        gallery.findViewById<View>(R.id.tv_choose).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        // The result carries the chosen paths as a string array under TAG_SELECT_MODEL.
        assertEquals(listOf("/sdcard/DCIM/Camera/a.jpg"), shadowOf(gallery).resultIntent.getStringArrayExtra(GalleryActivity.TAG_SELECT_MODEL)!!.toList())
    }
}
