/*
 * Looks up the audio service by reflection through `ServiceManager` and the `IAudioService` stub,
 * then resolves the start method and a stop overload. `main` chooses between a one-line probe and
 * `serve`, which reads requests line by line and answers each with one reply line plus "done".
 * `serve` tracks whether output is active so that start and stop are not repeated, and it creates
 * the band feed on the first valid bands request. End of input ends the loop, and the process
 * always exits through `main`'s finally block.
 */
package com.evvelin.xcertplay.hud

import android.os.Binder
import android.os.IBinder
import java.io.BufferedReader
import java.lang.reflect.Method
import kotlin.system.exitProcess

/**
 * Standalone caller of the audio service's hidden `startAudioOutput` / `stopAudioOutput`
 * methods, run through `app_process`.
 *
 * `--probe` prints whether the methods can be reached; `--stdin` serves a line protocol.
 */
object BydCarMusicRhythmTool {

    /**
     * Passed as the first argument to both the start and the stop call.
     */
    const val MEDIA_CENTRE = "com.byd.mediacenter"

    class Audio(
        val service: Any,
        val start: Method,
        val stop: Method,
    ) {
        fun startRhythm(token: IBinder) {
            start.invoke(service, MEDIA_CENTRE, token)
        }

        fun stopRhythm(token: IBinder) {
            // Only the two-argument overload receives the token; the one-argument form gets just
            // the package name.
            if (stop.parameterTypes.size == 2) stop.invoke(service, MEDIA_CENTRE, token)
            else stop.invoke(service, MEDIA_CENTRE)
        }
    }

    /** Entry point for `app_process`; always exits the process when done. */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            when (args.firstOrNull()) {
                "--probe" -> println(if (runCatching { audio() }.isSuccess) "supported" else "unsupported")
                "--stdin" -> serve()
            }
        } catch (error: Throwable) {
            // The error path also ends with "done" so a reader waiting for the end of a reply
            // still sees it.
            println("error ${(error.cause ?: error).javaClass.simpleName}")
            println("done")
        } finally {
            System.out.flush()
            // Exits with status 0 on both success and error; the outcome is carried only by the
            // printed lines.
            exitProcess(0)
        }
    }

    /** Looks up the audio service through the hidden `ServiceManager`. */
    internal fun audio(): Audio {
        // A missing service makes the non-null cast fail, so `audio()` throws instead of
        // returning.
        val serviceBinder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "audio") as IBinder
        // Throws `IllegalStateException` if `asInterface` yields null.
        val audioService = checkNotNull(
            Class.forName("android.media.IAudioService\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, serviceBinder),
        )
        return find(audioService)
    }

    /** Resolves the start method and whichever stop overload the service has. */
    internal fun find(service: Any): Audio =
        Audio(
            service,
            service.javaClass.getMethod("startAudioOutput", String::class.java, IBinder::class.java),
            runCatching {
                // If neither stop overload exists, the second lookup's exception propagates and
                // `find` throws.
                service.javaClass.getMethod("stopAudioOutput", String::class.java, IBinder::class.java)
            }.getOrElse { service.javaClass.getMethod("stopAudioOutput", String::class.java) },
        )

    /** Line protocol on stdin: each request gets one reply line followed by `done`. */
    private fun serve() {
        val audio = audio()
        val token = Binder()
        // For example, two "start" requests in a row call `startRhythm` once, and "stop" while
        // inactive calls nothing.
        var active = false
        var feed: BydCarMusicRhythmBands.Feed? = null
        val input: BufferedReader = System.`in`.bufferedReader()
        while (true) {
            // End of input, such as the helper closing the shell, leaves the loop.
            val request = input.readLine()?.trim() ?: break
            println(
                when {
                    request == "start" -> {
                        if (!active) audio.startRhythm(token)
                        active = true
                        "started"
                    }
                    request == "stop" -> {
                        if (active) audio.stopRhythm(token)
                        active = false
                        "stopped"
                    }
                    request.startsWith("bands ") -> {
                        val decoded = BydCarMusicRhythmBands.parse(request.removePrefix("bands "))
                        if (decoded == null) "error bands" else {
                            try {
                                // The feed is created on the first bands request that parses and
                                // is reused after that; unparsable input never creates it.
                                val output = feed ?: BydCarMusicRhythmBands.Feed().also { feed = it }
                                // Only a return value of 0 counts as success; any other value
                                // becomes "error send".
                                if (output.send(decoded) == 0) "bands" else "error send"
                            } catch (error: Throwable) {
                                "error ${(error.cause ?: error).javaClass.simpleName}"
                            }
                        }
                    }
                    request == "ping" -> "ready"
                    else -> "error request"
                },
            )
            println("done")
            System.out.flush()
        }
        // If input ends while output is still active, output is stopped before the process exits.
        if (active) audio.stopRhythm(token)
    }
}
