/*
 * Carries one media upload's outcome and resulting strings; a null thumbnail or audio becomes an
 * empty string.
 */
package com.velrito.turnover.manager.media

class MediaUploadResult(
        var success: Boolean,
        origin: String,

        thumbnail: String?,
        audio: String?,

        currentMedia: MediaModel
) {
    var origin = origin
    var thumbnail = thumbnail?: ""
    var audio = audio?: ""
    var currentMedia = currentMedia

}
