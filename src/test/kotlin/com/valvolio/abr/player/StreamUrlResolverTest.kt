/*
 * Tests StreamUrlResolver's precedence: the app's own URL extra, then the data URI, then generic
 * URL extras, then a URL found in EXTRA_TEXT. Only http and https are accepted. Values are
 * trimmed, and a title comes from the own title extra only when the own URL wins.
 */
package com.valvolio.abr.player

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamUrlResolverTest {

    private val own = "http://host/own.m3u8"
    private val data = "http://host/data.m3u8"
    private val generic = "https://host/generic.mpd"

    @Test
    fun sourcesAreTakenInOrderOfPrecedence() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
            .putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, " $own ")
            .putExtra(PlayerPresentationResolver.EXTRA_STREAM_TITLE, "News")
            .putExtra(Intent.EXTRA_TITLE, "Other")
            .putExtra("stream_url", generic)
            .putExtra(Intent.EXTRA_TEXT, "see http://host/text.m3u8")
        // The own extra is trimmed and wins, and its own title beats EXTRA_TITLE.
        assertEquals(ResolvedStream(own, "News"), StreamUrlResolver.resolve(intent))

        // With the ftp URL rejected, the data URI wins, and the title falls back to EXTRA_TITLE
        // although the own title extra is still set.
        intent.putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, "ftp://host/own.m3u8")
        assertEquals(ResolvedStream(data, "Other"), StreamUrlResolver.resolve(intent))

        intent.data = null
        // A blank url extra is skipped, so stream_url is used next.
        intent.putExtra("url", " ")
        assertEquals(ResolvedStream(generic, "Other"), StreamUrlResolver.resolve(intent))

        intent.removeExtra("stream_url")
        // With no data or generic extras left, the URL is taken out of the shared text.
        assertEquals("http://host/text.m3u8", StreamUrlResolver.resolve(intent)?.url)
    }

    @Test
    fun dataUriIsTrimmedLikeTheExtras() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://host/live/index.m3u8\r\n"))
        // The trailing CR and LF are trimmed from the data URI, just as from extras.
        assertEquals("http://host/live/index.m3u8", StreamUrlResolver.resolve(intent)?.url)
    }

    @Test
    fun sharedTextGivesItsUrlWithoutTrailingPunctuation() {
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "Watch \"https://host/live/index.m3u8\", now")
        assertEquals("https://host/live/index.m3u8", StreamUrlResolver.resolve(intent)?.url)
    }

    @Test
    fun noPlayableUrlResolvesToNull() {
        assertNull(StreamUrlResolver.resolve(null))
        // The rtsp data, the empty own extra, the file: URL and text without a link are all
        // rejected, which gives null.
        assertNull(StreamUrlResolver.resolve(Intent(Intent.ACTION_VIEW, Uri.parse("rtsp://host/live"))
            .putExtra(PlayerPresentationResolver.EXTRA_STREAM_URL, "")
            .putExtra("m3u8", "file:///sdcard/a.m3u8")
            .putExtra(Intent.EXTRA_TEXT, "no link here")))
    }
}
