/*
 * Runs PlayerActivity end to end under Robolectric on a TV-sized screen, against a local HLS
 * server and a pass-through AVC decoder. Each test starts the activity through launch(), which
 * records its controller so that stop() can destroy every activity before the server closes.
 * TestDevice.runUntil spins the main looper in real time while the player's threads fetch from the
 * server. The tests then check the player, the selector's overrides and the views.
 */
package com.valvolio.abr.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TestDevice.TV_SCREEN)
class PlayerActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a fresh free
     * port.
     */
    private val server = TestDevice.HlsServer()
    private val launched = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun decoders() = TestDevice.registerAvcDecoder()

    @After
    fun stop() {
        // Destroying the activities releases their players before the server stops. close() also
        // releases any held file, so no handler thread stays blocked.
        launched.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun stream(url: String) = Intent().putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, url)

    /**
     * setup() runs create, start and resume, so onCreate has already built the player when get()
     * returns.
     */
    private fun launch(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).also { launched += it }.setup().get()

    @Test
    fun playsTheHandedOverStreamWithItsTitle() {
        val activity = launch(stream(server.masterUrl).putExtra(PlayerPresentationResolver.EXTRA_STREAM_TITLE, "News 24"))
        val player = activity.player!!

        // This needs real time, because the manifest and segments load on the player's threads.
        // The format is awaited as well because the next asserts read its size.
        assertTrue(TestDevice.runUntil { player.playbackState == Player.STATE_READY && player.videoFormat != null })
        assertEquals(server.masterUrl, player.currentMediaItem?.localConfiguration?.uri.toString())
        // 720p is the tallest variant, and TV_SCREEN's viewport lets the selector choose it.
        assertEquals(1280 to 720, player.videoFormat!!.let { it.width to it.height })
        assertEquals("News 24", activity.findViewById<TextView>(R.id.title_text).text)
        // With no presentation extras the resolver gives FULLSCREEN, which shows the controls.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun qualitySheetPinsThePickedHeightAndAutoLiftsThePin() {
        val activity = launch(stream(server.masterUrl))
        val player = activity.player!!
        val selector = player.trackSelector as DefaultTrackSelector
        val label = activity.findViewById<TextView>(R.id.quality_label)
        assertTrue(TestDevice.runUntil { player.playbackState == Player.STATE_READY })

        // Clicking the label posts the dialog. Idling the looper shows it and lays out its
        // RecyclerView, so the rows exist as children.
        fun openSheet(): List<View> {
            label.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.quality_list)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        val rows = openSheet()
        assertEquals(listOf("Auto", "720p", "360p", "240p"),
            rows.map { it.findViewById<TextView>(R.id.quality_name).text.toString() })

        // rows[2] is 360p, so a manual pick must leave exactly one override, pinning a 360-high
        // track.
        rows[2].performClick()
        val pin = selector.parameters.overrides.values.single()
        assertEquals(360, pin.mediaTrackGroup.getFormat(pin.trackIndices.single()).height)
        assertTrue(TestDevice.runUntil { player.videoFormat?.height == 360 })
        // refreshQualityLabel joins label and detail with " · ", which gives "360p · 640×360"
        // followed by any bitrate.
        assertTrue(label.text.startsWith("360p · 640×360"))

        val again = openSheet()
        // The sheet is rebuilt with controller.selectedOptionId, so the earlier pick shows its
        // check.
        assertEquals(View.VISIBLE, again[2].findViewById<View>(R.id.quality_check).visibility)
        again[0].performClick()
        assertTrue(selector.parameters.overrides.isEmpty())
        assertTrue(label.text.startsWith("Auto"))
    }

    @Test
    fun stallStepsDownOneRungAndSteadyPlaybackStepsBackUp() {
        // Holding this 720p segment makes buffering follow a ready state. onPlaybackState counts
        // that as a stall and calls stepDown.
        server.hold("/hls/v720_1.ts")
        val activity = launch(stream(server.masterUrl))
        val player = activity.player!!
        val selector = player.trackSelector as DefaultTrackSelector

        // stepDown's forceRung is the only thing in this test that adds an override.
        assertTrue(TestDevice.runUntil { selector.parameters.overrides.isNotEmpty() })
        val pin = selector.parameters.overrides.values.single()
        assertEquals(360, pin.mediaTrackGroup.getFormat(pin.trackIndices.single()).height)
        assertEquals(activity.getString(R.string.status_downgraded_fmt, "360p"), ShadowToast.getTextOfLatestToast())
        // The stepped-down pin still belongs to Auto mode, so the label keeps showing Auto.
        assertTrue(activity.findViewById<TextView>(R.id.quality_label).text.startsWith("Auto"))

        // Once the segment is served, playback becomes ready again. Because steppedRung is set,
        // this posts stepUp after STEP_UP_DELAY_MS.
        server.release()
        assertTrue(TestDevice.runUntil { player.playbackState == Player.STATE_READY })
        // Pausing clears playWhenReady, so any buffering while the clock is advanced is not
        // counted as a stall.
        player.pause()
        // Advancing by exactly one delay runs one stepUp. It removes the pin and caps Auto at the
        // next higher rung, and the follow-up stepUp stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.STEP_UP_DELAY_MS))
        assertTrue(selector.parameters.overrides.isEmpty())
        assertEquals(300_000, selector.parameters.maxVideoBitrate)
    }

    @Test
    fun embeddedShowsOnlyTheVideo() {
        val activity = launch(stream(server.masterUrl).putExtra("embedded", true))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun nonHttpUrlShowsTheErrorAndCreatesNoPlayer() {
        // StreamUrlResolver rejects non-http schemes, so onCreate shows the error and returns
        // before building a player.
        val activity = launch(stream("ftp://127.0.0.1/live/index.m3u8"))
        assertEquals(activity.getString(R.string.error_no_url), activity.findViewById<TextView>(R.id.error_text).text)
        assertNull(activity.player)
    }
}
