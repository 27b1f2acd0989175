package com.evvelin.xcertplay

import com.ecarx.xui.adaptapi.FunctionStatus
import com.ecarx.xui.adaptapi.car.Car
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import com.evvelin.xcertplay.transport.VehicleGear
import com.evvelin.xcertplay.transport.VehicleSpeedReading
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EcarxWheelSpeedTest {
    private val car = Car.VEHICLE

    @After
    fun tearDown() {
        EcarxWheelSpeed.stop()
        car.clear()
    }

    // EcarxWheelSpeed keeps the sensor it found for the life of the process: one test walks it all.
    @Test
    fun drainsSpeedAndGearFromTheCarAndDropsImpossibleSpeeds() {
        assertTrue(EcarxWheelSpeed.present())
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 2097696)
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 12.5f)
        EcarxWheelSpeed.attach(RuntimeEnvironment.getApplication()).start()
        // Not yet available: the lookup is retried on every read until the car supports the sensor.
        Thread.sleep(600)
        assertNull(EcarxWheelSpeed.drain())
        car.setStatus(ISensor.SENSOR_TYPE_CAR_SPEED, FunctionStatus.active)

        val first = awaitReading()
        assertEquals(VehicleGear.DRIVE, first.gear)
        assertTrue(first.samples.all { it.metersPerSecond == 12.5 })

        // 120 m/s and NaN are bad readings: no sample is kept while the bus sends them.
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 120f)
        Thread.sleep(300)
        EcarxWheelSpeed.drain()
        Thread.sleep(600)
        assertNull(EcarxWheelSpeed.drain())
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, Float.NaN)
        Thread.sleep(600)
        assertNull(EcarxWheelSpeed.drain())

        // An unknown gear holds the samples back until a known one is read.
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 42)
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 1f)
        Thread.sleep(1_300)
        assertNull(EcarxWheelSpeed.drain())
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 2097728)
        val reversing = awaitReading()
        assertEquals(VehicleGear.REVERSE, reversing.gear)
        assertTrue(reversing.samples.size > 4 && reversing.samples.all { it.metersPerSecond == 1.0 })
        assertEquals(VehicleGear.DRIVE, EcarxWheelSpeed.gear(2097670))
        assertEquals(VehicleGear.PARK, EcarxWheelSpeed.gear(2097712))
        assertNull(EcarxWheelSpeed.gear(2097675))
    }

    private fun awaitReading(): VehicleSpeedReading {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            EcarxWheelSpeed.drain()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no reading")
    }
}
