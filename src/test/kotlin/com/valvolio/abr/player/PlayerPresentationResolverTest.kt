/*
 * Checks PlayerPresentationResolver's two entry points. fromIntent decides from extras, the caller
 * or target package and TV mode. fromWindowFraction decides from the decor view's share of the
 * display width, with a stricter threshold in TV mode. The UI mode is switched through the shadow
 * UiModeManager of the application context.
 */
package com.valvolio.abr.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerPresentationResolverTest {

    private val context = RuntimeEnvironment.getApplication()
    private val iptv = "com.nst.iptvsmarterstvbox"

    /**
     * This changes the application's UI mode, so every later call in the same test sees television
     * mode.
     */
    private fun television() = shadowOf(context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    private fun resolve(intent: Intent, caller: String? = null, ctx: Context = context) =
        PlayerPresentationResolver.fromIntent(intent, caller, ctx)

    @Test
    fun extrasAndPlayerModeDecide() {
        // The fullscreen extra wins over both embed and a small player_mode.
        val both = Intent().putExtra("fullscreen", true).putExtra("embed", true).putExtra("player_mode", "small")
        assertEquals(PlayerPresentation.FULLSCREEN, resolve(both))
        // player_mode is matched without regard to case, as "Embedded" shows.
        assertEquals(PlayerPresentation.EMBED, resolve(Intent().putExtra("player_mode", "Embedded")))
        // pip does not override a full player_mode, while "tiny" with pip still gives EMBED.
        assertEquals(PlayerPresentation.FULLSCREEN,
            resolve(Intent().putExtra("player_mode", "full").putExtra("pip", true)))
        assertEquals(PlayerPresentation.EMBED, resolve(Intent().putExtra("player_mode", "tiny").putExtra("pip", true)))
        assertEquals(PlayerPresentation.FULLSCREEN, resolve(Intent()))
    }

    @Test
    fun iptvHostEmbedsOnlyOnTelevisionAndNeverForOurOwnPackage() {
        // The package in iptv only embeds in TV mode; on a phone it stays FULLSCREEN.
        assertEquals(PlayerPresentation.FULLSCREEN, resolve(Intent(), iptv))
        television()
        assertEquals(PlayerPresentation.EMBED, resolve(Intent(), iptv))
        // The intent's target package counts like the calling package.
        assertEquals(PlayerPresentation.EMBED, resolve(Intent().setPackage(iptv)))
        assertEquals(PlayerPresentation.FULLSCREEN, resolve(Intent(), "com.example.news"))
        // When the context's own package equals the caller, the result stays FULLSCREEN even in TV
        // mode.
        val self = object : ContextWrapper(context) {
            override fun getPackageName() = iptv
        }
        assertEquals(PlayerPresentation.FULLSCREEN, resolve(Intent(), iptv, self))
    }

    @Test
    fun windowFractionThresholdsOnPhoneAndTelevision() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dm = activity.resources.displayMetrics
        val decor = activity.window.decorView
        fun sized(fraction: Float): PlayerPresentation {
            // Only the width is scaled. The resolver reads the decor's laid-out width against the
            // display width.
            decor.layout(0, 0, (dm.widthPixels * fraction).toInt(), dm.heightPixels)
            return PlayerPresentationResolver.fromWindowFraction(activity)
        }
        // On a phone the threshold lies between 0.85 and 0.92. A zero-width decor gives EMBED.
        assertEquals(PlayerPresentation.FULLSCREEN, sized(0.92f))
        assertEquals(PlayerPresentation.EMBED, sized(0.85f))
        assertEquals(PlayerPresentation.EMBED, sized(0f))
        television()
        // In TV mode 0.92 is not enough and 0.95 is, so the threshold lies between them.
        assertEquals(PlayerPresentation.EMBED, sized(0.92f))
        assertEquals(PlayerPresentation.FULLSCREEN, sized(0.95f))
    }
}
