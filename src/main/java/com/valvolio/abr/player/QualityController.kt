/*
 * Drives video quality on an ExoPlayer by rewriting the DefaultTrackSelector parameters, and keeps
 * the id of the selected option. Auto paths clear video overrides and set a min/max video bitrate
 * band for the adaptive selector to work within. apply pins one manual track, while forceRung pins
 * a track by height but keeps the id at AUTO. currentLabel and optionsFromPlayer read back the
 * player's current tracks, format and bandwidth estimate for display. When the selector is not a
 * DefaultTrackSelector the parameters stay unchanged, but the selected id has already been
 * updated.
 */
package com.valvolio.abr.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

/**
 * Applies quality selection through the player's [DefaultTrackSelector].
 *
 * **AUTO** clears video overrides and lets the adaptive selector work within a
 * bitrate band (no forced "highest").
 * **Manual** options pin one track.
 */
class QualityController(
    private val player: ExoPlayer,
    private val bandwidthMeter: DefaultBandwidthMeter?,
) {
    /**
     * Only methods here change it, and every auto path resets it to the AUTO id.
     */
    var selectedOptionId: String = QualityOption.AUTO.id
        private set

    val isAutoMode: Boolean get() = selectedOptionId == QualityOption.AUTO.id

    fun applyAuto(maxVideoBitrate: Int = Int.MAX_VALUE) {
        // Values at or above half of Int.MAX_VALUE count as no cap, so the default argument gives
        // the full adaptive range.
        if (maxVideoBitrate >= Int.MAX_VALUE / 2) {
            applyAutoFullRange()
        } else {
            applyAutoInternal(maxBitrateBps = maxVideoBitrate)
        }
    }

    /** Apply a ladder option. Auto restores full adaptive range. */
    fun apply(option: QualityOption) {
        // The id is recorded before the selector and index checks, so an option that cannot be
        // applied still becomes the reported selection.
        selectedOptionId = option.id
        val selector = player.trackSelector as? DefaultTrackSelector ?: return

        if (option.isAuto) {
            applyAutoFullRange()
            return
        }

        val tracks = player.currentTracks
        // A stale option whose group index no longer exists in the current tracks is ignored, and
        // the previous parameters stay in place.
        if (option.groupIndex !in tracks.groups.indices) return

        val group = tracks.groups[option.groupIndex]
        // A non-positive bitrate is treated as unknown, so no cap is set.
        val maxBr = if (option.bitrate > 0) option.bitrate else Int.MAX_VALUE

        selector.setParameters(
            selector.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .addOverride(
                    TrackSelectionOverride(
                        group.mediaTrackGroup,
                        option.trackIndex,
                    )
                )
                .setForceHighestSupportedBitrate(true)
                .setMaxVideoBitrate(maxBr)
                .build()
        )
    }

    fun currentLabel(player: ExoPlayer): Pair<String, String> {
        if (isAutoMode) {
            val format = player.videoFormat
            // This is zero when no meter was given or it has no estimate yet, which drops the ≈
            // part.
            val bwBps = bandwidthMeter?.bitrateEstimate ?: 0L
            val estimate = if (bwBps > 0L) formatBitrate(bwBps.toInt()) else null
            if (format != null) {
                val detail = buildString {
                    append(buildResolutionLine(format.width, format.height, format.bitrate))
                    if (estimate != null) {
                        // Separators are added only after existing text, giving for example
                        // "1280×720 · 2.5 Mbps · ≈4.1 Mbps · adapting", or just "adapting" when
                        // the format has no size, bitrate or estimate.
                        if (isNotEmpty()) append(" · ")
                        append("≈$estimate")
                    }
                    if (isNotEmpty()) append(" · ")
                    append("adapting")
                }
                return "Auto" to detail
            }
            // Without a current video format, the detail is the estimate followed by adapting, or
            // just "Adaptive" when there is no estimate.
            return "Auto" to (estimate?.let { "≈$it · adapting" } ?: "Adaptive")
        }

        // The label is looked up in a freshly built option list, so a manual choice whose track
        // has disappeared shows "Manual".
        val selected = optionsFromPlayer().firstOrNull { it.id == selectedOptionId }
        val label = selected?.label ?: "Manual"
        val format = player.videoFormat
        val meta = when {
            format != null -> buildResolutionLine(
                width = format.width,
                height = format.height,
                bandwidthBps = format.bitrate,
            )
            else -> selected?.meta ?: ""
        }
        return label to meta
    }

    fun optionsFromPlayer(): List<QualityOption> =
        QualityOption.fromTracks(player.currentTracks, selectedOptionId)

    /** AUTO with an adaptive bitrate **ceiling**. */
    fun applyAutoWithCeiling(maxVideoBitrate: Int) {
        applyAutoInternal(maxBitrateBps = maxVideoBitrate, minBitrateBps = 0)
    }

    /** AUTO capped at the upper bound of the bitrate band of [rung] within [ladder]. */
    fun applyAutoAtRung(rung: QualityOption, ladder: List<QualityOption>) {
        // Only the upper bound of the band is used and the lower bound is discarded, so the
        // selector may still go below the rung.
        val (_, maxBr) = QualityLadder.bitrateBandForRung(QualityLadder.fromOptions(ladder), rung)
        applyAutoWithCeiling(maxBr)
    }

    /** AUTO with full adaptive range. */
    fun applyAutoFullRange() {
        applyAutoInternal(maxBitrateBps = Int.MAX_VALUE, minBitrateBps = 0)
    }

    /**
     * Pins the video track matching the height of [rung] and limits video bitrate to the
     * rung's band within [ladder]. The selected option id stays AUTO.
     */
    fun forceRung(rung: QualityOption, ladder: List<QualityOption>) {
        selectedOptionId = QualityOption.AUTO.id
        val selector = player.trackSelector as? DefaultTrackSelector ?: return
        // The band is taken from the normalised ladder, not from the raw list passed in.
        val normalized = QualityLadder.fromOptions(ladder)
        val (minBr, maxBr) = QualityLadder.bitrateBandForRung(normalized, rung)
        val tracks = player.currentTracks

        var pinned: TrackSelectionOverride? = null
        for (groupIdx in tracks.groups.indices) {
            val group = tracks.groups[groupIdx]
            // The first supported video track with an exact height match, in group order, is
            // pinned.
            if (group.type != C.TRACK_TYPE_VIDEO || !group.isSupported) continue
            for (trackIdx in 0 until group.length) {
                val format = group.getTrackFormat(trackIdx)
                if (format.height == rung.height) {
                    pinned = TrackSelectionOverride(group.mediaTrackGroup, trackIdx)
                    break
                }
            }
            if (pinned != null) break
        }

        // No exact height match: fall back to the smallest supported video track
        // at or below the rung.
        if (pinned == null) {
            // Example: rung height 720 with tracks of 1080, 480 and 360 pins the 360 track, which
            // is the smallest positive height not above 720. Heights of zero or less are skipped,
            // and only the first group with a candidate is used.
            for (groupIdx in tracks.groups.indices) {
                val group = tracks.groups[groupIdx]
                if (group.type != C.TRACK_TYPE_VIDEO || !group.isSupported) continue
                var bestIdx = -1
                var bestHeight = Int.MAX_VALUE
                for (trackIdx in 0 until group.length) {
                    val h = group.getTrackFormat(trackIdx).height
                    if (h in 1..rung.height && h < bestHeight) {
                        bestHeight = h
                        bestIdx = trackIdx
                    }
                }
                if (bestIdx >= 0) {
                    pinned = TrackSelectionOverride(group.mediaTrackGroup, bestIdx)
                    break
                }
            }
        }

        // When nothing is pinned, only the bitrate band applies and selection stays adaptive;
        // otherwise the pin is added after existing video overrides are cleared.
        selector.setParameters(
            selector.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setForceHighestSupportedBitrate(false)
                .setMaxVideoBitrate(maxBr)
                .setMinVideoBitrate(minBr)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .apply { pinned?.let { addOverride(it) } }
                .build()
        )
    }

    /** AUTO with a min/max video bitrate band. */
    private fun applyAutoInternal(maxBitrateBps: Int, minBitrateBps: Int = 0) {
        selectedOptionId = QualityOption.AUTO.id
        val selector = player.trackSelector as? DefaultTrackSelector ?: return
        // Both bounds are set, so any previous band is replaced, and clearing video overrides
        // undoes a pin from apply or forceRung. The exceed flags let the selector fall back to a
        // track outside the band or renderer limits when none fits. The mixed-MIME and
        // non-seamless flags widen which tracks it may switch between.
        selector.setParameters(
            selector.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setForceHighestSupportedBitrate(false)
                .setMaxVideoBitrate(maxBitrateBps)
                .setMinVideoBitrate(minBitrateBps)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .build()
        )
    }

    private fun buildResolutionLine(
        width: Int,
        height: Int,
        bandwidthBps: Int,
    ): String {
        // Either part is omitted when unknown, so a width of 0 gives just the bitrate text.
        val res = if (width > 0 && height > 0) "$width×$height" else ""
        val bw = if (bandwidthBps > 0) formatBitrate(bandwidthBps) else ""
        return listOf(res, bw)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    private fun formatBitrate(br: Int): String =
        when {
            // Example: 2_500_000 gives "2.5 Mbps", while 850_000 gives "850 kbps". The kbps branch
            // uses integer division, so 999_999 shows "999 kbps".
            br >= 1_000_000 -> "%.1f Mbps".format(br / 1_000_000.0)
            else -> "${br / 1000} kbps"
        }
}
