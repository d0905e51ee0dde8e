/*
 * Builds the selectable video quality list from the player's track info. fromTracks walks every
 * supported video track group and turns each format into a QualityOption through fromFormat,
 * recording its group and track indices. It keeps one entry per height and returns the fixed AUTO
 * entry first, followed by the manual entries tallest first.
 */
package com.valvolio.abr.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks

/**
 * Player-driven quality entry.
 */
data class QualityOption(
    val id: String,
    val label: String,
    val meta: String,
    val isAuto: Boolean,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val height: Int = 0,
    val bitrate: Int = 0,
) {
    companion object {
        val AUTO = QualityOption(
            id = "auto",
            label = "Auto",
            meta = "Adaptive · best for your network",
            isAuto = true,
        )

        /**
         * The dedup key is the height alone, so tracks of equal height collapse into one entry. A
         * later track replaces the kept one only when its declared bitrate is strictly higher, so
         * ties keep the first track seen.
         */
        fun fromTracks(tracks: Tracks, currentId: String?): List<QualityOption> {
            val out = mutableListOf(AUTO)
            val seen = mutableSetOf<String>()
            for (gi in 0 until tracks.groups.size) {
                val group = tracks.groups[gi]
                // Skipped groups still advance gi, so the indices stored in the options match
                // positions in tracks.groups.
                if (group.type != C.TRACK_TYPE_VIDEO || !group.isSupported) continue
                for (ti in 0 until group.length) {
                    val format = group.getTrackFormat(ti)
                    val opt = fromFormat(format, gi, ti)
                    val key = opt.height.toString()
                    if (seen.add(key)) {
                        out.add(opt)
                    } else {
                        // Prefer higher bitrate at same height
                        val idx = out.indexOfLast { !it.isAuto && it.height == opt.height }
                        if (idx >= 0 && opt.bitrate > out[idx].bitrate) {
                            out[idx] = opt
                        }
                    }
                }
            }
            // drop(1) takes out the AUTO entry seeded at position 0 before sorting, so AUTO stays
            // first even though its height is 0.
            val manual = out.drop(1).sortedByDescending { it.height }
            return listOf(AUTO) + manual
        }

        private fun fromFormat(format: Format, groupIndex: Int, trackIndex: Int): QualityOption {
            val h = format.height
            val w = format.width
            val br = format.bitrate
            // Labels snap down to a standard rung; for example, 1440 becomes "1080p" and 540
            // becomes "480p".
            val label = when {
                h >= 1080 -> "1080p"
                h >= 720 -> "720p"
                h >= 480 -> "480p"
                h >= 360 -> "360p"
                h >= 240 -> "240p"
                h >= 144 -> "144p"
                h > 0 -> "${h}p"
                // This branch is reached only when the height is 0 or less; for example, a bitrate
                // of 750000 gives "750k".
                br > 0 -> "${br / 1000}k"
                else -> "Video"
            }
            val parts = buildString {
                if (w > 0 && h > 0) append("${w}×${h}")
                if (br > 0) {
                    if (isNotEmpty()) append(" · ")
                    // For example, 2500000 gives "2.5 Mbps" and 800000 gives "800 kbps".
                    append(if (br >= 1_000_000) "%.1f Mbps".format(br / 1_000_000.0) else "${br / 1000} kbps")
                }
            }
            // The id encodes the group and track index, for example "v_2_0".
            return QualityOption(
                id = "v_${groupIndex}_${trackIndex}",
                label = label,
                meta = parts.ifEmpty { "Variant" },
                isAuto = false,
                groupIndex = groupIndex,
                trackIndex = trackIndex,
                height = h,
                bitrate = br,
            )
        }
    }
}
