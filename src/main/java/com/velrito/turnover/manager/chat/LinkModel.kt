/*
 * A serializable link preview. displayText picks the first non-empty value among title, content
 * and origin.
 */
package com.velrito.turnover.manager.chat

import java.io.Serializable

class LinkModel: Serializable  {
    var origin: String = ""
    var favicon: String = ""
    var title: String = ""
    var content: String = ""

    val displayText: String
        get() = if (title.length > 0) title else if (content.length > 0) content else origin

}
