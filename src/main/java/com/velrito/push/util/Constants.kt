/*
 * Holds app ID, key and secret strings for three vendor push services as compile-time constants.
 */
package com.velrito.push.util

const val XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID"
const val XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY"
const val OPPO_APP_KEY = "YOUR_OPPO_APP_KEY"
const val OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET"
const val MEIZU_APP_ID = "YOUR_MEIZU_APP_ID"
const val MEIZU_APP_KEY = "YOUR_MEIZU_APP_KEY"
