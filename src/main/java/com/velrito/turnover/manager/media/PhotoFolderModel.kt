package com.velrito.turnover.manager.media

/**
 * A gallery folder (MediaStore bucket), shown with the newest photo it holds.
 */
class PhotoFolderModel(photo: PhotoModel) {
    val id: String? = photo.bucketId
    val displayName: String? = photo.bucketName
    val data: String? = photo.data
    var imageCount = 0
    var videoCount = 0
}
