/*
 * Works out which vendor system the device runs by reading build properties, once, when the object
 * is built, and keeps the answer in rom. Each check reads a single property by reflection. A
 * missing or empty value counts as no match.
 */
package com.velrito.push.util

class RomChecker {
    val rom: Rom

    init {
        // The checks run in this order, so a device that passes two of them gets the earlier one,
        // and a device that passes none gets OTHER. The getters have no backing field, so it is
        // fine to call them here, above their declarations.
        this.rom = if (isEMUI) {
            Rom.EMUI
        } else if (isMIUI) {
            Rom.MIUI
        } else if (isColorOS) {
            Rom.ColorOS
        } else if (isFuntouchOS) {
            Rom.FuntouchOS
        } else if (isFlyme) {
            Rom.Flyme
        } else {
            Rom.OTHER
        }
    }

    private val isEMUI: Boolean
        get() {
            // A missing or non-numeric level becomes null and fails the check. Only a level above
            // zero, such as 11, counts as EMUI.
            val apiLevel = getSystemProperty("ro.build.hw_emui_api_level")?.toIntOrNull()
            return apiLevel != null && apiLevel > 0
        }

    private val isMIUI: Boolean
        get() {
            val name = getSystemProperty("ro.miui.ui.version.name")
            return name != null && !name.isEmpty()
        }

    private val isColorOS: Boolean
        get() {
            val romVersion = getSystemProperty("ro.build.version.opporom")
            return romVersion != null && !romVersion.isEmpty()
        }

    private val isFuntouchOS: Boolean
        get() {
            val oSName = getSystemProperty("ro.vivo.os.name")
            return oSName != null && !oSName.isEmpty()
        }

    private val isFlyme: Boolean
        get() {
            val displayId = getSystemProperty("ro.build.display.id")
            // The prefix match ignores case, so "Flyme 8" matches, but an id with flyme later in
            // the string does not.
            return displayId != null && displayId.startsWith("flyme", true)
        }

    // Reads a system property through the hidden android.os.SystemProperties class
    private fun getSystemProperty(key: String): String? {
        return try {
            val clz = Class.forName("android.os.SystemProperties")
            val method = clz.getDeclaredMethod("get", String::class.java)
            // The static get method takes clz as its receiver. A missing class or method, or a
            // null result failing the cast, is caught here and returns null.
            method.invoke(clz, key) as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
