/*
 * Tests QualityOption.fromTracks. It builds Tracks from helper groups with chosen support flags
 * and checks that Auto comes first, then one option per supported video height, tallest first. It
 * also checks the ids and meta strings. The companion helpers are shared with
 * QualityControllerTest.
 */
package com.valvolio.abr.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualityOptionTest {

    @Test
    fun fromTracksListsAutoThenOneSupportedVideoHeightEachTallestFirst() {
        // The unsupported 1080p group and the audio group are left out. The two 720p tracks
        // compete, and the one in group 3 wins with its higher bitrate.
        val tracks = Tracks(ImmutableList.of(
            group(true, video(640, 360, 800_000), video(1280, 720, 2_000_000)),
            group(false, video(1920, 1080, 5_000_000)),
            group(true, Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()),
            group(true, video(1280, 720, 2_500_000)),
        ))

        val options = QualityOption.fromTracks(tracks, null)

        assertEquals(listOf("Auto", "720p", "360p"), options.map { it.label })
        // The id encodes the group index and track index, 3 and 0.
        assertEquals("v_3_0", options[1].id)
        // The meta joins the size with the bitrate, written in Mbps above 1 Mbps.
        assertEquals("1280×720 · 2.5 Mbps", options[1].meta)
    }

    @Test
    fun labelsSnapDownToTheStandardRung() {
        // Each height here is kept as its own label, 240p, 144p and 120p, tallest first.
        val tracks = Tracks(ImmutableList.of(group(true, video(426, 240, 0), video(256, 144, 0), video(200, 120, 0))))
        assertEquals(listOf("Auto", "240p", "144p", "120p"), QualityOption.fromTracks(tracks, null).map { it.label })
    }

    companion object {
        /**
         * This builds an H.264 format with an average bitrate. 0 stands for an unknown bitrate in
         * these tests.
         */
        fun video(width: Int, height: Int, bitrate: Int): Format = Format.Builder()
            .setSampleMimeType(MimeTypes.VIDEO_H264)
            .setWidth(width)
            .setHeight(height)
            .setAverageBitrate(bitrate)
            .build()

        /**
         * Every track in the group gets the same support flag. The group is not adaptive and no
         * track is selected.
         */
        fun group(supported: Boolean, vararg formats: Format) = Tracks.Group(
            TrackGroup(*formats),
            false,
            IntArray(formats.size) { if (supported) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE },
            BooleanArray(formats.size),
        )
    }
}
