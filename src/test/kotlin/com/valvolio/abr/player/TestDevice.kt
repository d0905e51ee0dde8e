/*
 * Supplies the device side for the Robolectric tests and PlayerLaunch. registerAvcDecoder makes
 * ExoPlayer find an H.264 decoder that copies its input to its output. runUntil lets the player's
 * background threads work in real time while the main looper advances. HlsServer serves the HLS
 * test resources over local HTTP and can block one file until released, so that tests can force a
 * stall.
 */
package com.valvolio.abr.player

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's part for tests and PlayerLaunch: an AVC decoder, the test HLS media, the clock. */
object TestDevice {

    /** A 1920×1080 screen, so that the track selector's viewport admits the 720p variant. */
    const val TV_SCREEN = "w1920dp-h1080dp"

    /** Registers a pass-through AVC decoder (Baseline, Main, High) on the Robolectric device. */
    fun registerAvcDecoder() {
        // Without clearing the cache, decoder lists cached by earlier tests could miss the codec
        // added below.
        MediaCodecUtil.clearDecoderInfoCache()
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264) }
        // Baseline, Main and High are each listed at level 5.1.
        val levels = listOf(
            CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh,
        ).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }
        // This lists the codec in MediaCodecList, which is where MediaCodecUtil looks for
        // decoders.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(levels.toTypedArray())
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build()
                )
                .build()
        )
        // The name must match the one listed above. The config gives 100_000-byte input and output
        // buffers, and each output is a plain copy of its input.
        ShadowMediaCodec.addDecoder(
            "test.avc.decoder",
            ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) },
        )
    }

    /** Idles the main looper in small real-time steps until [done] or [timeoutMs] of real time. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The deadline uses wall-clock time, because the player loads on its own threads and
        // looper time alone does not move them.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            // Each pass advances the main looper by 10 ms of looper time, then sleeps 2 ms of real
            // time so background threads can deliver results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return true
    }

    /** Serves src/test/resources/hls from 127.0.0.1 on a free port; [hold] keeps one file back. */
    class HlsServer : AutoCloseable {
        /**
         * Port 0 asks the system for a free port, which masterUrl then reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        /**
         * The latch has one count, so after release() every later request for the held path passes
         * straight through.
         */
        private val released = CountDownLatch(1)
        /**
         * The field is volatile because the test thread sets it and the server's threads read it.
         */
        @Volatile private var held: String? = null

        val masterUrl get() = "http://127.0.0.1:${server.address.port}/hls/master.m3u8"

        init {
            server.createContext("/hls/") { exchange ->
                val path = exchange.requestURI.path
                // A request for the held path blocks its thread until release() or 20 seconds have
                // passed, then it is served normally.
                if (path == held) released.await(20, TimeUnit.SECONDS)
                // The path is read as a classpath resource, so /hls/master.m3u8 maps to the test
                // resources' hls folder.
                val body = javaClass.getResourceAsStream(path)?.readBytes()
                // For a missing resource a length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            // A cached pool gives each request its own thread, so a held segment does not block
            // the others.
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }

        fun hold(path: String) { held = path }

        fun release() = released.countDown()

        override fun close() {
            // Releasing first lets any blocked handler finish before the server stops.
            release()
            server.stop(0)
        }
    }
}
