package com.velrito.turnover.common.contact

/**
 * A phone contact with a display name, a number and optional avatar, index label, school and
 * registration flag.
 */
class ContactModel(var displayName: String, var number: String) {
    var avatar: String? = null
    /**
     * The NUL character means no label was set.
     */
    var label: Char = '\u0000'
    var school: String? = null
    var registered: Boolean = false

    constructor(displayName: String, number: String, avatar: String? = null, label: Char) : this(displayName, number) {
        this.avatar = avatar
        this.label = label
    }
}
