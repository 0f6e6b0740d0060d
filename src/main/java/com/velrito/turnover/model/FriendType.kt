package com.velrito.turnover.model

//Friend type
object FriendType {

    //Mine
    const val MINE = 0
    //His
    const val HIS = 1
    //Stranger
    const val STRANGER = 2
    //Me
    const val ME = 3
    // ROBOT
    const val ROBOT = 4
}
