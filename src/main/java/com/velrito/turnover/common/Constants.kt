/*
 * Shared limits, reserved session IDs and default image URLs used across the app. Each value is
 * fixed at compile time, except the avatar and cover lists, which are built once when first
 * accessed.
 */
package com.velrito.turnover.common

const val MAX_NAME_COUNT = 15
const val MAX_NOTE_COUNT = 20

/**
 * The backslash escapes the dollar sign, so the stored value is the literal text between the
 * quotes, such as <$notice$>, not a string template.
 */
const val SESSION_NOTICE_ID = "<\$notice\$>"
const val SESSION_ROBOT_ID = "<\$robot\$>"
const val SESSION_APPLY_MANAGE_ID = "<\$applyManage\$>"

/**
 * 1024 * 1024 * 10 = 10485760, which is ten times 1048576.
 */
const val IMAGE_MAX_SIZE = 1024 * 1024 * 10
const val FILE_MAX_SIZE = 50000000
/**
 * Evaluates to 16000. The unit is whatever the callers compare it against.
 */
const val VIDEO_MAX_DURATION = 1000 * 16

const val MESSAGE_MAX_TEXT_SIZE = 4000
const val MESSAGE_MAX_FILE_SIZE = 50000000
const val MESSAGE_MAX_SELECT_COUNT = 100

const val MOMENT_MAX_TEXT_SIZE = 100
const val COMMENT_MAX_TEXT_SIZE = 500

const val CIRCLE_MAX_MEMBER_COUNT = 1000
const val CIRCLE_MEMBER_MAX_COUNT = 1000

const val DEFAULT_HOLE_AVATAR = "http://file2.storage.example/filesystem/5f3f6a2c759aca3019cc9c48"

/**
 * The same URL as the first entry of DEFAULT_GROUP_AVATARS.
 */
const val DEFAULT_GROUP_AVATAR = "http://file2.storage.example/filesystem/5f3f6a2cecd7872f9b65b516"
/**
 * Five group avatar URLs held in a fixed-size Array.
 */
val DEFAULT_GROUP_AVATARS = arrayOf(
    "http://file2.storage.example/filesystem/5f3f6a2cecd7872f9b65b516",
    "http://file2.storage.example/filesystem/5f3f6a2ccb2b942fd4ccd85c",
    "http://file2.storage.example/filesystem/5f3f6a2c4a06a92f89342356",
    "http://file2.storage.example/filesystem/5f3f6a2c08b45d2f83d93a92",
    "http://file1.storage.example/filesystem/5f40cb19d15b6e1db8efd62f"
)
/**
 * Eight user avatar URLs held in a mutable ArrayList, so callers can change its contents.
 */
val DEFAULT_USER_AVATARS = arrayListOf(
    "http://file2.storage.example/filesystem/5f3f6a2c50ee9d2fba438add",
    "http://file2.storage.example/filesystem/5f3f6a2cc6eb4630127c7266",
    "http://file2.storage.example/filesystem/5f3f6a2cf0fc0e3035135002",
    "http://file2.storage.example/filesystem/5f3f6a2ccb30352fecd103ab",
    "http://file2.storage.example/filesystem/5f3f6a2c6d8f1d2fa2f47c02",
    "http://file2.storage.example/filesystem/5f3f6a2c3b8cf42fb3a19ea9",
    "http://file2.storage.example/filesystem/5f3f6a2c17ff4b302e89c2b4",
    "http://file2.storage.example/filesystem/5f3f6a2ccda48d2fe5ae84f6"
)

/**
 * Seven cover URLs, also held in a mutable ArrayList.
 */
val DEFAULT_COVERS = arrayListOf(
    "http://file2.storage.example/filesystem/5f3f6d0acebc863004b91a4a",
    "http://file2.storage.example/filesystem/5f3f6d0acb30352fecd103b0",
    "http://file2.storage.example/filesystem/5f3f6d0aecd7872f9b65b517",
    "http://file2.storage.example/filesystem/5f3f6d0ac6eb4630127c7267",
    "http://file2.storage.example/filesystem/5f3f6d0a6d8f1d2fa2f47c04",
    "http://file2.storage.example/filesystem/5f3f6d0af9da5b2fcd5526f8",
    "http://file2.storage.example/filesystem/5f3f6d0a4a06a92f89342357"
)
