// Stand-in for the ECARX xui adapt API's Car (car firmware, test class path only): Car.create gives
// a car whose sensors hold what the vehicle bus last sent. A test plays the bus through
// Car.VEHICLE: sendEvent for event sensors (the gear), sendValue for value sensors (the speed), and
// setStatus for what a sensor type's support query answers (unset types are notavailable).
package com.ecarx.xui.adaptapi.car;

import android.content.Context;
import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import java.util.HashMap;
import java.util.Map;

public final class Car implements ICar {
    public static final Vehicle VEHICLE = new Vehicle();

    private Car() {}

    public static ICar create(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        return new Car();
    }

    @Override
    public ISensor getSensorManager() {
        return VEHICLE;
    }

    /** The sensors: the latest event or value per sensor type. */
    public static final class Vehicle implements ISensor {
        private final Map<Integer, FunctionStatus> status = new HashMap<>();
        private final Map<Integer, Integer> events = new HashMap<>();
        private final Map<Integer, Float> values = new HashMap<>();

        public synchronized void setStatus(int type, FunctionStatus value) {
            status.put(type, value);
        }

        public synchronized void sendEvent(int type, int event) {
            events.put(type, event);
        }

        public synchronized void sendValue(int type, float value) {
            values.put(type, value);
        }

        public synchronized void clear() {
            status.clear();
            events.clear();
            values.clear();
        }

        @Override
        public synchronized FunctionStatus isSensorSupported(int type) {
            return status.getOrDefault(type, FunctionStatus.notavailable);
        }

        @Override
        public synchronized int getSensorEvent(int type) {
            Integer event = events.get(type);
            if (event == null) throw new IllegalStateException("no event for sensor " + type);
            return event;
        }

        @Override
        public synchronized float getSensorLatestValue(int type) {
            Float value = values.get(type);
            if (value == null) throw new IllegalStateException("no value for sensor " + type);
            return value;
        }
    }
}
