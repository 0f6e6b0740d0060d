package com.velrito.turnover.model

//Friend status
object FriendStatus {

    //Normal
    const val NORMAL = 0
    //Relieved
    const val RELIEVED = 1
}
