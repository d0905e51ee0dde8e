package com.valvolio.abr.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TestDevice.TV_SCREEN)
class PlayerActivityTest {

    private val server = TestDevice.HlsServer()
    private val launched = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun decoders() = TestDevice.registerAvcDecoder()

    @After
    fun stop() {
        launched.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun stream(url: String) = Intent().putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, url)

    private fun launch(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).also { launched += it }.setup().get()

    @Test
    fun playsTheHandedOverStreamWithItsTitle() {
        val activity = launch(stream(server.masterUrl).putExtra(PlayerPresentationResolver.EXTRA_STREAM_TITLE, "News 24"))
        val player = activity.player!!

        assertTrue(TestDevice.runUntil { player.playbackState == Player.STATE_READY && player.videoFormat != null })
        assertEquals(server.masterUrl, player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(1280 to 720, player.videoFormat!!.let { it.width to it.height })
        assertEquals("News 24", activity.findViewById<TextView>(R.id.title_text).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun embeddedShowsOnlyTheVideo() {
        val activity = launch(stream(server.masterUrl).putExtra("embedded", true))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun nonHttpUrlShowsTheErrorAndCreatesNoPlayer() {
        val activity = launch(stream("ftp://127.0.0.1/live/index.m3u8"))
        assertEquals(activity.getString(R.string.error_no_url), activity.findViewById<TextView>(R.id.error_text).text)
        assertNull(activity.player)
    }
}
