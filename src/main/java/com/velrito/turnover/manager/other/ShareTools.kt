package com.velrito.turnover.manager.other

import android.app.Activity

/**
 * Share helper held by the QR code screen for its activity.
 */
class ShareTools(val activity: Activity)
