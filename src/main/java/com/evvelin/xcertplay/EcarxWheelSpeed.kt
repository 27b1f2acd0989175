package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.transport.Iap2LocationProvider
import com.evvelin.xcertplay.transport.VehicleGear
import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.transport.VehicleSpeedSample
import com.evvelin.xcertplay.transport.VehicleSpeedSource
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Wheel speed and gear through the firmware's ECARX xui library. Every class and method of it is
 * looked up by name at runtime. Speed arrives as a raw float in metres per second.
 */
internal object EcarxWheelSpeed : VehicleSpeedSource {
    /** Whether the ECARX classes are present. Starts no thread. */
    fun present(): Boolean =
        runCatching {
            Class.forName(CAR)
            Class.forName(SENSOR)
        }.isSuccess

    private var context: Context? = null
    private var sensor: Any? = null
    private var executor: ScheduledExecutorService? = null

    private val samples = ArrayList<VehicleSpeedSample>()
    private var gear: VehicleGear? = null
    private var reads = 0
    private var firstSampleLogged = false
    private var failureLogged = false

    fun attach(appContext: Context): EcarxWheelSpeed =
        apply { context = appContext.applicationContext }

    @Synchronized
    override fun start() {
        // Starting while already running does nothing, so the buffered samples and the current
        // gear are kept.
        if (executor != null) return
        samples.clear()
        gear = null
        reads = 0
        firstSampleLogged = false
        val next =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "diplay-ecarx-speed").apply { isDaemon = true }
            }
        next.scheduleWithFixedDelay({ poll() }, 0, READ_MILLIS, TimeUnit.MILLISECONDS)
        executor = next
        Log.i(TAG, "wheel speed started")
    }

    override fun stop() {
        // The executor is taken and cleared under the lock but shut down outside it. A second stop
        // finds null and returns early.
        val next = synchronized(this) { executor.also { executor = null } } ?: return
        next.shutdown()
        Log.i(TAG, "wheel speed stopped")
    }

    @Synchronized
    override fun drain(): VehicleSpeedReading? {
        // Without a gear the samples are left in place, and the buffer stays limited to
        // MAX_SAMPLES.
        val ride = gear ?: return null
        if (samples.isEmpty()) return null
        val taken = samples.toList()
        samples.clear()
        return VehicleSpeedReading(ride, taken)
    }

    private fun poll() {
        val sensor = sensor() ?: return
        // The post-increment makes the first poll read the gear (0 % 4 == 0). After that the gear
        // is read on every fourth poll, about once a second at 250 ms.
        if (reads++ % GEAR_EVERY_READS == 0) {
            val event = runCatching { call(sensor, "getSensorEvent", SENSOR_TYPE_GEAR) as Int }.getOrNull()
            val read = event?.let { gear(it) }
            // A failed or unknown gear event sets gear to null as well, so drain returns null
            // until a gear is read again.
            val changed =
                synchronized(this) {
                    (gear != read).also { gear = read }
                }
            if (changed) {
                Log.i(TAG, "gear $read (event $event)")
            }
        }
        // The sample time is the midpoint of the sensor call. For example, 1000 ms before and 1010
        // ms after gives 1005.
        val before = SystemClock.elapsedRealtime()
        val raw = runCatching { call(sensor, "getSensorLatestValue", SENSOR_TYPE_CAR_SPEED) as Float }.getOrNull() ?: return
        val meters = metersPerSecond(raw) ?: return
        val sample =
            VehicleSpeedSample(
                systemUptimeMillis = (before + SystemClock.elapsedRealtime()) / 2,
                metersPerSecond = meters,
            )
        synchronized(this) {
            // At 40 samples, about 10 s at 250 ms, the oldest sample is dropped before the new one
            // is added.
            if (samples.size == MAX_SAMPLES) samples.removeAt(0)
            samples += sample
        }
        if (!firstSampleLogged) {
            firstSampleLogged = true
            // Multiplying by 3.6 turns m/s into km/h, e.g. 10 m/s logs "36.0 km/h".
            Log.i(TAG, "first wheel speed raw $raw = ${"%.1f".format(meters * 3.6)} km/h")
        }
    }

    /** The sensor reference, or null while the firmware is not ready. A failed lookup is retried on the next read. */
    private fun sensor(): Any? {
        // Only a successful lookup is cached. A failure leaves sensor null, so the next poll tries
        // again.
        sensor?.let { return it }
        val resolved =
            runCatching {
                // Without a context, this returns null from sensor() directly, with no failure
                // logged.
                val context = context ?: return null
                val car = Class.forName(CAR).getMethod("create", Context::class.java).invoke(null, context)
                val sensorManager = Class.forName(ICAR).getMethod("getSensorManager").invoke(car)!!
                val supported = call(sensorManager, "isSensorSupported", SENSOR_TYPE_CAR_SPEED)?.toString()
                // A failed check throws inside runCatching, so an unsupported speed sensor is
                // handled like a failed lookup and retried.
                check(supported != null && supported != "notavailable" && supported != "error") { "speed sensor $supported" }
                Log.i(TAG, "ECARX speed sensor $supported")
                sensorManager
            }
        resolved.onSuccess { sensor = it }.onFailure { error ->
            if (!failureLogged) Log.w(TAG, "ECARX sensors unavailable, retrying", error)
            // The warning is logged once for the life of the object, because start does not reset
            // this flag.
            failureLogged = true
        }
        return resolved.getOrNull()
    }

    private fun call(
        sensor: Any,
        method: String,
        type: Int,
    ): Any? = Class.forName(SENSOR).getMethod(method, Int::class.javaPrimitiveType!!).invoke(sensor, type)

    /** Maps a gear event to a gear, or null for an event that is none of them. */
    internal fun gear(event: Int): VehicleGear? =
        when {
            event == GEAR_PARK -> VehicleGear.PARK
            event == GEAR_REVERSE -> VehicleGear.REVERSE
            event == GEAR_NEUTRAL -> VehicleGear.NEUTRAL
            // Every event in GEAR_FORWARD also maps to DRIVE.
            event == GEAR_DRIVE || event in GEAR_FORWARD -> VehicleGear.DRIVE
            else -> null
        }

    private const val TAG = "DiPlay-EcarxSpeed"

    private const val CAR = "com.ecarx.xui.adaptapi.car.Car"
    private const val ICAR = "com.ecarx.xui.adaptapi.car.ICar"
    private const val SENSOR = "com.ecarx.xui.adaptapi.car.sensor.ISensor"

    private const val SENSOR_TYPE_CAR_SPEED = 1048832
    private const val SENSOR_TYPE_GEAR = 2097664

    private const val GEAR_DRIVE = 2097696
    private const val GEAR_NEUTRAL = 2097680
    private const val GEAR_REVERSE = 2097728
    private const val GEAR_PARK = 2097712

    /** Further events that also count as driving forward. */
    private val GEAR_FORWARD = 2097665..2097674

    /** ~4 Hz. */
    private const val READ_MILLIS = 250L

    /** Gear is read once every this many speed reads. */
    private const val GEAR_EVERY_READS = 4

    private const val MAX_SAMPLES = 40

    /** 324 km/h: anything past this is discarded as a bad reading. */
    private const val MAX_METERS_PER_SECOND = 90.0

    /** Raw metres per second, or null for a reading to throw away. */
    internal fun metersPerSecond(raw: Float): Double? =
        raw.toDouble().takeIf { it.isFinite() && it in 0.0..MAX_METERS_PER_SECOND }

    /** A location provider that never supplies a position. */
    object NoPosition : Iap2LocationProvider {
        override fun start() = false

        override fun latestNmea(): String? = null

        override fun stop() = Unit
    }
}
