package com.valvolio.abr.player

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Plays the stream that another app hands over, fullscreen with controls or embedded.
 */
class PlayerActivity : Activity() {

    /** Null when no playable URL was handed over. */
    var player: ExoPlayer? = null
        private set
    var controller: QualityController? = null
        private set

    private lateinit var controls: View
    private lateinit var qualityLabel: TextView

    /**
     * The step-up timer runs on the main thread, the same thread as the activity's lifecycle
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks can cancel whichever step up is pending.
     */
    private val stepUp = Runnable { stepUp() }
    /** Ready since the last stall or step down, so that the next buffering counts as a stall. */
    private var wasReady = false
    /** The rung that a stall stepped down to; null at the full adaptive range. */
    private var steppedRung: QualityOption? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        controls = findViewById(R.id.controls_container)
        qualityLabel = findViewById(R.id.quality_label)
        // Presentation is applied before the URL check, so the error screen also gets the bars and
        // controls for its mode.
        applyPresentation(PlayerPresentationResolver.fromIntent(intent, callingPackage, this))

        val stream = StreamUrlResolver.resolve(intent)
        // With no URL no player is built; player and controller stay null and every later handler
        // returns early.
        if (stream == null) {
            val error = findViewById<TextView>(R.id.error_text)
            error.setText(R.string.error_no_url)
            error.visibility = View.VISIBLE
            return
        }
        findViewById<TextView>(R.id.title_text).text = stream.title.orEmpty()

        // The controller gets the same meter the player is built with, not a second one.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val trackSelector = DefaultTrackSelector(this)
        val player = ExoPlayer.Builder(this)
            .setBandwidthMeter(bandwidthMeter)
            .setTrackSelector(trackSelector)
            .build()
        this.player = player
        controller = QualityController(player, bandwidthMeter)
        player.setVideoSurfaceView(findViewById<SurfaceView>(R.id.player_view))
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) = refreshQualityLabel()
            override fun onVideoSizeChanged(videoSize: VideoSize) = refreshQualityLabel()
            override fun onPlaybackStateChanged(playbackState: Int) = onPlaybackState(playbackState)
        })
        qualityLabel.setOnClickListener { showQualitySheet() }
        player.setMediaItem(MediaItem.fromUri(stream.url))
        player.prepare()
        player.play()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // The decor view has the window's new size only after its next layout.
        window.decorView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int,
            ) {
                // Removed on its first call, so each window change applies the presentation only
                // once.
                v.removeOnLayoutChangeListener(this)
                applyPresentation(PlayerPresentationResolver.fromWindowFraction(this@PlayerActivity))
            }
        })
    }

    override fun onDestroy() {
        // The pending Runnable holds this activity; cancelling it also keeps a step up from
        // running after release.
        handler.removeCallbacks(stepUp)
        player?.release()
        // Null marks the player as gone; the playback handlers and stepUp return early on it.
        player = null
        super.onDestroy()
    }

    private fun onPlaybackState(state: Int) {
        val player = player ?: return
        // Each ready restarts the full STEP_UP_DELAY_MS wait, and buffering in between cancels it.
        if (state == Player.STATE_READY) {
            wasReady = true
            if (steppedRung != null) {
                handler.removeCallbacks(stepUp)
                handler.postDelayed(stepUp, STEP_UP_DELAY_MS)
            }
        } else if (state == Player.STATE_BUFFERING && wasReady && player.playWhenReady) {
            handler.removeCallbacks(stepUp)
            stepDown(player)
        }
    }

    /** A stall in Auto pins the next lower rung; a manual pick is never changed. */
    private fun stepDown(player: ExoPlayer) {
        val controller = controller ?: return
        if (!controller.isAutoMode) return
        val ladder = QualityLadder.fromPlayer(player, controller)
        // On any early return wasReady stays true, so the next buffering tries again.
        val rung = QualityLadder.currentRung(player, ladder) ?: return
        val lower = QualityLadder.nextLower(ladder, rung.height, player.videoFormat?.bitrate ?: 0) ?: return
        controller.forceRung(lower, ladder)
        // The switch itself rebuffers: only a stall after the next ready counts again.
        wasReady = false
        // Makes the next ready arm the step-up timer.
        steppedRung = lower
        Toast.makeText(this, getString(R.string.status_downgraded_fmt, lower.label), Toast.LENGTH_SHORT).show()
        refreshQualityLabel()
    }

    /** After steady playback, Auto is capped one rung higher, then gets the full range again. */
    private fun stepUp() {
        val player = player ?: return
        val controller = controller ?: return
        // Runs only while stepped down; a manual pick clears steppedRung through endStepDown.
        val rung = steppedRung ?: return
        val ladder = QualityLadder.fromPlayer(player, controller)
        // One rung per delay: stepped to 360p on a 720/360/240 ladder, Auto is capped at 720p
        // after one delay and gets the full range after the next.
        val higher = QualityLadder.nextHigher(ladder, rung.height)
        if (higher != null) {
            controller.applyAutoAtRung(higher, ladder)
            steppedRung = higher
            // Re-armed without waiting for another ready; a stall before it fires cancels it.
            handler.postDelayed(stepUp, STEP_UP_DELAY_MS)
        } else {
            controller.applyAuto()
            steppedRung = null
        }
        refreshQualityLabel()
    }

    /**
     * Ends a step down so the pending timer cannot replace a manual pick later.
     */
    private fun endStepDown() {
        handler.removeCallbacks(stepUp)
        steppedRung = null
    }

    private fun refreshQualityLabel() {
        val player = player ?: return
        val (label, detail) = controller?.currentLabel(player) ?: return
        // An empty detail drops the separator, so the label reads "Manual" and not "Manual · ".
        qualityLabel.text = if (detail.isEmpty()) label else "$label · $detail"
    }

    /** Lists Auto and one row per height; a tap applies that option and closes the sheet. */
    private fun showQualitySheet() {
        val controller = controller ?: return
        val sheet = Dialog(this)
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.setContentView(R.layout.dialog_quality_sheet)
        val list = sheet.findViewById<RecyclerView>(R.id.quality_list)
        list.layoutManager = LinearLayoutManager(this)
        // A pick first ends any step down, then applies the option, closes the sheet and refreshes
        // the label.
        list.adapter = QualityAdapter(controller.optionsFromPlayer(), controller.selectedOptionId) { option ->
            endStepDown()
            controller.apply(option)
            sheet.dismiss()
            refreshQualityLabel()
        }
        sheet.show()
    }

    /** FULLSCREEN hides the system bars and shows the controls; EMBED shows only the video. */
    private fun applyPresentation(presentation: PlayerPresentation) {
        val fullscreen = presentation == PlayerPresentation.FULLSCREEN
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        if (fullscreen) {
            // A swipe shows the bars only for a moment; they hide again without a call here.
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
        controls.visibility = if (fullscreen) View.VISIBLE else View.GONE
    }

    companion object {
        /** How long playback must stay ready at a stepped-down rung before stepping up. */
        const val STEP_UP_DELAY_MS = 30_000L
    }
}
