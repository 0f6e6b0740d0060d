package com.velrito.push.util

/**
 * OTHER covers any device whose properties match none of the vendor checks.
 */
enum class Rom {
    EMUI,  // 华为
    MIUI,  // 小米
    ColorOS, // OPPO
    FuntouchOS, // vivo
    Flyme, // 魅族
    OTHER
}
