/*
 * Launches the player by hand rather than asserting anything. It builds the intent from system
 * properties, runs for five seconds of real time, prints the title, quality, error, controls and
 * player state, and draws the window into a PNG.
 */
package com.valvolio.abr.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as another app would, with Robolectric as the host:
 * `mvn test -Dtest=PlayerLaunch -Dstream.url=URL [-Dstream.title=T] [-Dplayer.mode=embed]`.
 * Surefire's default includes leave this class out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TestDevice.TV_SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerLaunch {

    @Test
    fun launch() {
        TestDevice.registerAvcDecoder()
        val intent = Intent()
        // Each property is optional, and a missing one leaves its extra out. With no stream.url
        // the activity takes its error path and builds no player.
        System.getProperty("stream.url")?.let { intent.putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, it) }
        System.getProperty("stream.title")?.let { intent.putExtra(PlayerPresentationResolver.EXTRA_STREAM_TITLE, it) }
        System.getProperty("player.mode")?.let { intent.putExtra("player_mode", it) }
        val launched = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val activity = launched.get()
        // The condition is always false, so this always runs the full 5000 ms while the stream
        // loads. The boolean result is ignored.
        TestDevice.runUntil(5_000) { false }

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val player = activity.player
        println("title:    ${text(R.id.title_text)}")
        println("quality:  ${text(R.id.quality_label)}")
        println("error:    ${text(R.id.error_text)}")
        // isShown is false if the view or any ancestor is hidden, which matches EMBED's GONE
        // controls.
        println("controls: ${if (activity.findViewById<View>(R.id.controls_container).isShown) "shown" else "hidden"}")
        // player is null when no playable URL was found, which prints "none".
        println("player:   ${player?.let { "state ${it.playbackState}, video ${it.videoFormat?.width}×${it.videoFormat?.height}" } ?: "none"}")

        val decor = activity.window.decorView
        // The bitmap takes the decor's laid-out size, and NATIVE graphics mode makes draw()
        // produce real pixels.
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        // The path is relative to the working directory, which is the project root under Maven.
        File("target/player-launch.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/player-launch.png")
        launched.pause().stop().destroy()
    }
}
