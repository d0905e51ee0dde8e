/*
 * Tests QualityController against a real ExoPlayer whose current tracks are swapped in through a
 * delegating wrapper. The controller's parameters land on the real DefaultTrackSelector without
 * loading any media. The default tracks are one supported group holding 720p with bitrate 0 and
 * 360p at 800 kbps.
 */
package com.valvolio.abr.player

import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.google.common.collect.ImmutableList
import com.valvolio.abr.player.QualityOptionTest.Companion.group
import com.valvolio.abr.player.QualityOptionTest.Companion.video
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QualityControllerTest {

    private val real = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
    /**
     * This is a var because the wrapper reads it on every call, so a test can replace it mid-test.
     */
    private var tracks = Tracks(ImmutableList.of(group(true, video(1280, 720, 0), video(640, 360, 800_000))))

    /** The real player and its track selector, with [tracks] as its current tracks. */
    private val player = object : ExoPlayer by real {
        override fun getCurrentTracks() = tracks
    }
    private val controller = QualityController(player, null)
    private val selector = real.trackSelector as DefaultTrackSelector

    @After
    fun release() = real.release()

    @Test
    fun applyPinsTheTrackAndCapsOnlyAKnownBitrate() {
        // The options are Auto, 720p and 360p, tallest first.
        val (_, p720, p360) = controller.optionsFromPlayer()
        controller.apply(p720)
        assertEquals(1, selector.parameters.overrides.size)
        // The 720p track has bitrate 0, so pinning it leaves maxVideoBitrate unlimited.
        assertEquals(Int.MAX_VALUE, selector.parameters.maxVideoBitrate)
        controller.apply(p360)
        assertEquals(800_000, selector.parameters.maxVideoBitrate)

        val before = selector.parameters
        // Group 5 does not exist. Apply leaves the parameters untouched, and assertSame checks
        // that no new instance was even built.
        controller.apply(p720.copy(id = "v_5_0", groupIndex = 5))
        assertSame(before, selector.parameters)
    }

    @Test
    fun applyAutoTreatsHalfOfMaxIntAsUnlimited() {
        // Int.MAX_VALUE / 2 or more is treated as no cap. One less is applied as given.
        controller.applyAuto(Int.MAX_VALUE / 2)
        assertEquals(Int.MAX_VALUE, selector.parameters.maxVideoBitrate)
        controller.applyAuto(Int.MAX_VALUE / 2 - 1)
        assertEquals(Int.MAX_VALUE / 2 - 1, selector.parameters.maxVideoBitrate)
    }

    @Test
    fun currentLabelFallsBackToManualWhenThePickHasGone() {
        // options[2] is 360p, whose detail joins its size with its bitrate as "640×360 · 800
        // kbps".
        controller.apply(controller.optionsFromPlayer()[2])
        assertEquals("360p" to "640×360 · 800 kbps", controller.currentLabel(player))
        // Once the picked track is gone the label falls back to "Manual" with an empty detail, and
        // refreshQualityLabel then shows the label alone.
        tracks = Tracks.EMPTY
        assertEquals("Manual" to "", controller.currentLabel(player))
    }
}
