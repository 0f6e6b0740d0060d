package com.velrito.push

import com.velrito.push.util.Rom

/**
 * The push channel of this device; desc is the name the server keeps for it.
 */
enum class PushPlatform(val desc: String) {
    HUAWEI("huawei"),
    XIAOMI("xiaomi"),
    OPPO("oppo"),
    VIVO("vivo"),
    MEIZU("meizu"),
    ANDROID("android");

    companion object {
        fun of(rom: Rom): PushPlatform = when (rom) {
            Rom.EMUI -> HUAWEI
            Rom.MIUI -> XIAOMI
            Rom.ColorOS -> OPPO
            Rom.FuntouchOS -> VIVO
            Rom.Flyme -> MEIZU
            Rom.OTHER -> ANDROID
        }
    }
}
