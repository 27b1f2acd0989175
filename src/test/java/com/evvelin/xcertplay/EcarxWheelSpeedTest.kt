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

    @Test
    fun drainsSpeedAndGearFromTheCarAndDropsImpossibleSpeeds() {
        assertTrue(EcarxWheelSpeed.present())
        car.setStatus(ISensor.SENSOR_TYPE_CAR_SPEED, FunctionStatus.active)
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 2097696)
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 12.5f)
        EcarxWheelSpeed.attach(RuntimeEnvironment.getApplication()).start()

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

        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 2097728)
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 1f)
        val reversing = awaitReading { it.gear == VehicleGear.REVERSE }
        assertEquals(1.0, reversing.samples.last().metersPerSecond, 0.0)
    }

    @Test
    fun unsupportedSensorIsRetriedAndUnknownGearHoldsTheSamples() {
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 42)
        car.sendValue(ISensor.SENSOR_TYPE_CAR_SPEED, 3f)
        EcarxWheelSpeed.attach(RuntimeEnvironment.getApplication()).start()
        Thread.sleep(600)
        assertNull(EcarxWheelSpeed.drain())

        // Once the sensor is supported, the samples gather but wait for a known gear.
        car.setStatus(ISensor.SENSOR_TYPE_CAR_SPEED, FunctionStatus.active)
        Thread.sleep(600)
        assertNull(EcarxWheelSpeed.drain())
        car.sendEvent(ISensor.SENSOR_TYPE_GEAR, 2097712)
        val parked = awaitReading()
        assertEquals(VehicleGear.PARK, parked.gear)
        assertTrue(parked.samples.size > 1)
        assertEquals(VehicleGear.DRIVE, EcarxWheelSpeed.gear(2097670))
        assertNull(EcarxWheelSpeed.gear(2097675))
    }

    private fun awaitReading(accept: (VehicleSpeedReading) -> Boolean = { true }): VehicleSpeedReading {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            EcarxWheelSpeed.drain()?.takeIf(accept)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no reading")
    }
}
