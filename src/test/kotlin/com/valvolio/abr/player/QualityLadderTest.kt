/*
 * Tests QualityLadder's helpers: building the ladder from options, finding the rung for the
 * playing height, stepping one rung and deriving bitrate bands. playing() wraps a real ExoPlayer
 * and overrides only getVideoFormat. The unwrapped player has no video format.
 */
package com.valvolio.abr.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QualityLadderTest {

    private val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()

    @After
    fun release() = player.release()

    /**
     * The rung id and label follow the height, meta is empty, and bitrate defaults to 0, which is
     * unknown.
     */
    private fun rung(height: Int, bitrate: Int = 0) =
        QualityOption("v_$height", "${height}p", "", false, 0, 0, height, bitrate)

    /** The real player, reporting a playing format of [height]. */
    private fun playing(height: Int): ExoPlayer = object : ExoPlayer by player {
        override fun getVideoFormat() = Format.Builder().setHeight(height).build()
    }

    @Test
    fun fromOptionsKeepsOneRungPerHeightTallestFirst() {
        // AUTO and the height-0 entry are dropped. Of the two 720 rungs the higher bitrate,
        // 3_000_000, is kept.
        val ladder = QualityLadder.fromOptions(listOf(
            QualityOption.AUTO, rung(360, 800_000), rung(0, 900_000), rung(720, 2_000_000), rung(720, 3_000_000),
        ))
        assertEquals(listOf(720 to 3_000_000, 360 to 800_000), ladder.map { it.height to it.bitrate })
    }

    @Test
    fun currentRungMatchesHeightThenTallestBelowThenLowest() {
        val ladder = listOf(rung(720), rung(480), rung(240))
        // The lookup tries an exact height first. 540 falls to the tallest rung below, 480. 144 is
        // below every rung and gets the lowest, 240, as does a player with no video format.
        assertEquals(480, QualityLadder.currentRung(playing(480), ladder)?.height)
        assertEquals(480, QualityLadder.currentRung(playing(540), ladder)?.height)
        assertEquals(240, QualityLadder.currentRung(playing(144), ladder)?.height)
        assertEquals(240, QualityLadder.currentRung(player, ladder)?.height)
    }

    @Test
    fun nextLowerAndNextHigherStepOneRung() {
        val ladder = listOf(rung(720, 2_000_000), rung(480, 1_000_000))
        // A same-height rung counts as lower only more than 100 kbps below the playing bitrate.
        assertEquals(480, QualityLadder.nextLower(ladder, 720, 2_050_000)?.height)
        // Here the 720 rung is 200 kbps below the playing 2_200_000, so it counts as lower and
        // beats 480.
        assertEquals(2_000_000, QualityLadder.nextLower(ladder, 720, 2_200_000)?.bitrate)
        // The lowest rung has nothing below it, and the tallest has nothing above it.
        assertNull(QualityLadder.nextLower(ladder, 480, 1_000_000))
        assertEquals(720, QualityLadder.nextHigher(ladder, 480)?.height)
        assertNull(QualityLadder.nextHigher(ladder, 720))
    }

    @Test
    fun bitrateBandRunsFromAboveTheRungBelowToTheRungsOwnBitrate() {
        val ladder = listOf(rung(720), rung(480))
        // Rungs with bitrate 0 use a per-height estimate: 2_800_000 for 720, 1_400_000 for 480,
        // 900_000 for 360. The floor is one above the estimate for the rung below. A rung with
        // nothing below it, including 360, which is absent from the ladder, gets floor 0.
        assertEquals(1_400_001 to 2_800_000, QualityLadder.bitrateBandForRung(ladder, rung(720)))
        assertEquals(0 to 1_400_000, QualityLadder.bitrateBandForRung(ladder, rung(480)))
        assertEquals(0 to 900_000, QualityLadder.bitrateBandForRung(ladder, rung(360)))
        // The estimate never rises as the height falls, so the floor stays below the ceiling.
        assertEquals(200_001 to 300_000, QualityLadder.bitrateBandForRung(listOf(rung(144), rung(120)), rung(144)))
    }
}
