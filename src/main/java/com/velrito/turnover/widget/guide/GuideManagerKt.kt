/*
 * Exposes GuideManager.INSTANCE as a top-level property, read on every access.
 */
@file:JvmName("GuideManagerKt")

package com.velrito.turnover.widget.guide

val guideManager: GuideManager
    get() = GuideManager.INSTANCE
