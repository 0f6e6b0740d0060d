/*
 * Loads two asset clips into a SoundPool under fixed keys and plays them by key; attach() must run
 * before playing, and detach() releases the pool.
 */
package com.velrito.turnover.common.util.audio

import android.content.Context
import android.media.SoundPool
import java.util.HashMap

class SoundPlayer {

    val sound by lazy {
        SoundPool.Builder().build()
    }

    val soundMap = HashMap<String, Int>()

    fun attach(context: Context) {
        loadSound(context, LIGHT1, "light1.mp3")
        loadSound(context, LIGHT2, "light2.mp3")
    }

    private fun loadSound(context: Context, tag: String, path: String) {
        context.assets.openFd(path).let {
            // The SoundPool sound id is stored under the tag, and the descriptor is closed after
            // load.
            soundMap[tag] = sound.load(it, 1)
            it.close()
        }
    }

    fun playSound1() {
        // If attach() was never called, the key is missing and nothing plays.
        soundMap[LIGHT1]?.let {
            playWithId(it)
        }
    }


    fun playSound2() {
        soundMap[LIGHT2]?.let {
            playWithId(it)
        }
    }


    private fun playWithId(id: Int) {
        // Plays at full left and right volume with priority 0, no loop and normal rate.
        sound.play(id, 1f, 1f, 0, 0, 1f)
    }

    fun detach() {
        sound.release()
        soundMap.clear()
    }

    companion object {
        const val LIGHT1 = "light1"
        const val LIGHT2 = "light2"
    }

}
