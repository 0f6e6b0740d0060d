/*
 * Java-serializable school record; the one-argument constructor sets only name, leaving code,
 * province and city empty.
 */
package com.velrito.turnover.model.account

import java.io.Serializable

class SchoolModel : Serializable {
    var code: String = ""
    var name: String = ""
    var province: String = ""
    var city: String = ""

    constructor()
    constructor(name:String) {
        this.name = name
    }
}
