/*
 * Upload response body; downloadUrl stays null unless the reply sets it.
 */
package com.velrito.turnover.network.http.response

class UploadResult {
    var downloadUrl: String? = null
}
