package com.valvolio.abr.player

import android.content.Intent

/**
 * Builds a [ResolvedStream] from the intent data of other apps (HTTP(S) URLs only).
 */
object StreamUrlResolver {

    /**
     * Keys are checked in list order, so an earlier key wins when several hold playable URLs.
     */
    private val EXTRA_KEYS: List<String> = listOf(
        "url",
        "stream_url",
        "video_url",
        "playlist_url",
        "play_url",
        "media_url",
        "link",
        "m3u8",
        "stream",
        "videoUrl",
        "streamUrl",
        "playlistUrl",
        "channel_url",
        "channelUrl",
        "live_url",
        "liveUrl",
        "movie_url",
        "series_url",
        "path",
        "source",
        "src",
    )

    fun resolve(intent: Intent?): ResolvedStream? {
        if (intent == null) return null
        intent.getStringExtra(PlayerPresentationResolver.EXTRA_STREAM_URL)?.let { url ->
            if (isPlayableUrl(url)) {
                // Only this path reads the player's own title extra before falling back to the
                // standard title.
                val title = intent.getStringExtra(PlayerPresentationResolver.EXTRA_STREAM_TITLE)
                    ?: intent.getStringExtra(Intent.EXTRA_TITLE)
                return ResolvedStream(url.trim(), title)
            }
        }
        intent.data?.let { uri ->
            val s = uri.toString()
            if (isPlayableUrl(s)) {
                return ResolvedStream(s.trim(), intent.getStringExtra(Intent.EXTRA_TITLE))
            }
        }
        for (key in EXTRA_KEYS) {
            val v = intent.getStringExtra(key)
            if (v != null && isPlayableUrl(v)) {
                return ResolvedStream(v.trim(), intent.getStringExtra(Intent.EXTRA_TITLE))
            }
        }
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
            extractUrl(text)?.let { return ResolvedStream(it, intent.getStringExtra(Intent.EXTRA_TITLE)) }
        }
        return null
    }

    private fun isPlayableUrl(url: String): Boolean {
        val t = url.trim()
        if (t.isEmpty()) return false
        return t.startsWith("http://", true) || t.startsWith("https://", true)
    }

    private fun extractUrl(text: String): String? {
        val re = Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
        return re.find(text)?.value?.trimEnd(',', ';', '"', '\'')
    }
}
