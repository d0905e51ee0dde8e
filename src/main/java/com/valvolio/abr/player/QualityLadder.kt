package com.valvolio.abr.player

import androidx.media3.exoplayer.ExoPlayer

/**
 * Ordered quality rungs from the *active* player (adaptive HLS/DASH tracks).
 */
object QualityLadder {

    fun fromPlayer(player: ExoPlayer, qualityController: QualityController): List<QualityOption> {
        return fromOptions(qualityController.optionsFromPlayer())
    }

    /**
     * Auto and zero-height entries are dropped, and each height keeps only its highest effective
     * bitrate, so the result has one rung per height, tallest first.
     */
    fun fromOptions(options: List<QualityOption>): List<QualityOption> {
        val manual = options.filter { !it.isAuto && it.height > 0 }
        val byHeight = manual.groupBy { it.height }.map { (_, group) ->
            group.maxBy { effectiveBitrate(it.height, it.bitrate) }
        }
        return byHeight.sortedByDescending { it.height }
    }

    /** Which rung matches the currently playing adaptive variant (by height). */
    fun currentRung(
        player: ExoPlayer,
        ladder: List<QualityOption>,
    ): QualityOption? {
        // A missing format or unknown height falls back to the lowest rung. Otherwise an exact
        // height match wins, then the tallest rung below, then the last (lowest) rung.
        val h = player.videoFormat?.height ?: 0
        if (h <= 0) return ladder.minByOrNull { it.height }
        return ladder.firstOrNull { it.height == h }
            ?: ladder.firstOrNull { it.height <= h }
            ?: ladder.lastOrNull()
    }

    /**
     * Next lower rung than [currentHeight] / [currentBitrate]. A rung of the same height only
     * counts as lower when its bitrate is more than 100 kbps below the reference.
     */
    fun nextLower(ladder: List<QualityOption>, currentHeight: Int, currentBitrate: Int = 0): QualityOption? {
        if (ladder.isEmpty()) return null
        val sortedAsc = ladder.sortedBy { it.height }
        val refH = if (currentHeight > 0) currentHeight else sortedAsc.last().height
        // With no declared bitrate, the reference is estimated from height. For example, refH 720
        // with currentBitrate 0 gives 2,800,000.
        val refBr = effectiveBitrate(refH, currentBitrate)
        // The scan runs from tallest to shortest, so the first hit is the closest rung below the
        // reference.
        for (i in sortedAsc.indices.reversed()) {
            val rung = sortedAsc[i]
            val rungBr = effectiveBitrate(rung.height, rung.bitrate)
            // The 100 kbps margin keeps a same-height rung with a near-equal bitrate from counting
            // as a step down.
            if (rung.height < refH || (rung.height == refH && rungBr < refBr - 100_000)) {
                return rung
            }
        }
        return null
    }

    /** Next higher rung above [capHeight]. */
    fun nextHigher(ladder: List<QualityOption>, capHeight: Int): QualityOption? {
        if (ladder.isEmpty()) return null
        val sorted = ladder.sortedBy { it.height }
        return sorted.firstOrNull { it.height > capHeight }
    }

    /** Bitrate band for [rung]: upper = effective bitrate, lower = next rung down (exclusive). */
    fun bitrateBandForRung(ladder: List<QualityOption>, rung: QualityOption): Pair<Int, Int> {
        val sorted = ladder.sortedBy { it.height }
        // For example, a 720 rung with bitrate 0 over a 480 rung with bitrate 0 gives the band
        // (1,400,001, 2,800,000).
        val upper = rung.bitrate.takeIf { it > 0 } ?: estimateBitrateForHeight(rung.height)
        // If the rung's height is not in the ladder, idx is -1 and the lower bound is 0.
        val idx = sorted.indexOfFirst { it.height == rung.height }
        val lower = if (idx > 0) {
            val below = sorted[idx - 1]
            (below.bitrate.takeIf { it > 0 } ?: estimateBitrateForHeight(below.height)) + 1
        } else {
            0
        }
        return lower to upper
    }

    fun effectiveBitrate(height: Int, declaredBitrate: Int): Int =
        declaredBitrate.takeIf { it > 0 } ?: estimateBitrateForHeight(height)

    fun estimateBitrateForHeight(height: Int): Int = when {
        height >= 1080 -> 5_000_000
        height >= 720 -> 2_800_000
        height >= 480 -> 1_400_000
        height >= 360 -> 900_000
        height >= 240 -> 500_000
        height >= 144 -> 300_000
        // Height 0 or less (unknown) gets 800,000.
        height > 0 -> 200_000
        else -> 800_000
    }
}
