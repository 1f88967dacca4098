/*
 * Applies the locale setting to the base context, then plays the intent's URI in a VideoView with
 * playback controls. Playback starts once the media is prepared, and the activity finishes if the
 * data is missing or playback fails.
 */
package com.valbero.app.ui.player

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.valbero.app.util.LocaleManager

/**
 * Plays the media given as the intent's data URI in a VideoView with the platform's MediaPlayer.
 */
class PlayerActivity : Activity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyToContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a data URI the activity finishes, and onCreate returns before any view is built.
        val uri = intent.data ?: run {
            finish()
            return
        }

        val vv = VideoView(this)
        val ctrl = MediaController(this)
        ctrl.setAnchorView(vv)
        vv.setMediaController(ctrl)
        vv.setVideoURI(uri)

        setContentView(vv)

        vv.setOnPreparedListener { mp ->
            mp.isLooping = false
            vv.start()
        }
        // Returning true marks the error as handled after finishing.
        vv.setOnErrorListener { _, _, _ ->
            finish()
            true
        }
    }
}
