/*
 * A generic event names its action with a string and carries up to four untyped payloads that
 * default to null. Receivers must know which types each action puts in obj1 to obj4. As a data
 * class, two events are equal when the action and all payloads are equal.
 */
package com.velrito.turnover.common

data class Event(
    val action: String,
    val obj1: Any? = null,
    val obj2: Any? = null,
    val obj3: Any? = null,
    val obj4: Any? = null
)

const val EVENT_APPLICATION_PASSIVE = "event_application_passive"
const val EVENT_APPLICATION_ACTIVE = "event_application_active"

const val MESSAGE_LIST_ADD = "MESSAGE_LIST_ADD"
const val MESSAGE_LIST_DELETE = "MESSAGE_LIST_DELETE"
const val MESSAGE_UPDATE = "MESSAGE_UPDATE"
const val MESSAGE_UPLOAD_PROGRESS_CHANGED = "MESSAGE_UPLOAD_PROGRESS_CHANGED"
const val MESSAGE_STATUS_CHANGED = "MESSAGE_STATUS_CHANGED"
const val MESSAGE_BURN = "MESSAGE_BURN"

const val SESSION_QUIT = "session_quit"
const val SESSION_MESSAGE_CHANGED = "session_message_changed"
