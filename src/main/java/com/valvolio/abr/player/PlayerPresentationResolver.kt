/*
 * Picks fullscreen or embedded presentation for the player in one of two ways: from a launch
 * intent's extras and calling package, or from how much of the display the activity window covers.
 * fromIntent checks explicit fullscreen flags first, then a player_mode string, then embed flags,
 * then the caller package, and falls back to fullscreen. fromWindowFraction compares the decor
 * view size with the display metrics.
 */
package com.valvolio.abr.player

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Resolves [PlayerPresentation] from the launch intent or the current window size.
 *
 * **Default:** fullscreen.
 * **Embed** only when a host explicitly requests it (extras, `player_mode`, or
 * known IPTV package on Android TV).
 */
object PlayerPresentationResolver {

    /**
     * These boolean extras are checked before any embed signal, so a fullscreen flag wins even
     * when an embed flag is also set.
     */
    private val FULLSCREEN_KEYS = listOf(
        EXTRA_FORCE_FULLSCREEN,
        "fullscreen",
        "full_screen",
        "is_fullscreen",
        "isFullScreen",
        "open_fullscreen",
    )

    private val EMBED_KEYS = listOf(
        "embedded",
        "embed",
        "preview",
        "small_screen",
        "smallScreen",
        "pip",
        "mini",
        "inline",
    )

    /**
     * Lowercase substrings that isIptvHostPackage matches anywhere in a package name, so a short
     * hint can also match unrelated packages that happen to contain it.
     */
    private val IPTV_HOST_HINTS = listOf(
        "smarters",
        "iptvsmarter",
        "xtv",
        "xtvpro",
        "tivimate",
        "gse",
        "perfectplayer",
        "implayer",
        "ibo",
    )

    fun fromIntent(
        intent: Intent?,
        callingPackage: String?,
        context: Context,
    ): PlayerPresentation {
        if (intent == null) return PlayerPresentation.FULLSCREEN

        for (key in FULLSCREEN_KEYS) {
            if (intent.getBooleanExtra(key, false)) {
                return PlayerPresentation.FULLSCREEN
            }
        }

        // The mode is matched case-insensitively, and an unrecognised mode falls through to the
        // embed flags instead of returning.
        intent.getStringExtra("player_mode")?.lowercase()?.let { mode ->
            when (mode) {
                "small", "embed", "embedded", "preview" -> return PlayerPresentation.EMBED
                "full", "fullscreen" -> return PlayerPresentation.FULLSCREEN
            }
        }

        for (key in EMBED_KEYS) {
            if (intent.getBooleanExtra(key, false)) {
                return PlayerPresentation.EMBED
            }
        }

        // The intent's own package is used only when no calling package is given, and the app's
        // own package never triggers embed.
        val pkg = callingPackage ?: intent.`package`
        if (pkg != null && pkg != context.packageName) {
            if (isIptvHostPackage(pkg) && DeviceUiHelper.isTelevision(context)) {
                return PlayerPresentation.EMBED
            }
        }

        // Default: full-screen
        return PlayerPresentation.FULLSCREEN
    }

    fun fromWindowFraction(activity: Activity): PlayerPresentation {
        val decor = activity.window.decorView
        val w = decor.width
        val h = decor.height
        // A window that has not been laid out yet reports zero size and is treated as embedded.
        if (w <= 0 || h <= 0) return PlayerPresentation.EMBED

        val dm = activity.resources.displayMetrics
        val widthFraction = w.toFloat() / dm.widthPixels.coerceAtLeast(1)
        val heightFraction = h.toFloat() / dm.heightPixels.coerceAtLeast(1)
        // Example: a 1000×2000 window on a 1080×2400 display gives fractions 0.926 and 0.833; the
        // height is below 0.90, so the result is EMBED. Televisions need 0.94 in both directions.
        val threshold = if (DeviceUiHelper.isTelevision(activity)) 0.94f else 0.90f
        val compact = widthFraction < threshold || heightFraction < threshold
        return if (compact) PlayerPresentation.EMBED else PlayerPresentation.FULLSCREEN
    }

    fun isIptvHostPackage(packageName: String): Boolean {
        val lower = packageName.lowercase()
        return IPTV_HOST_HINTS.any { lower.contains(it) }
    }

    const val EXTRA_FORCE_FULLSCREEN = "com.valvolio.abr.player.FORCE_FULLSCREEN"
    const val EXTRA_STREAM_URL = "com.valvolio.abr.player.STREAM_URL"
    const val EXTRA_STREAM_TITLE = "com.valvolio.abr.player.STREAM_TITLE"
}
