// Stand-in for the ECARX xui adapt API's ISensor (car firmware, test class path only): the sensor
// manager, read by sensor type.
package com.ecarx.xui.adaptapi.car.sensor;

import com.ecarx.xui.adaptapi.FunctionStatus;

public interface ISensor {
    int SENSOR_TYPE_CAR_SPEED = 1048832;
    int SENSOR_TYPE_GEAR = 2097664;

    FunctionStatus isSensorSupported(int type);

    /** The latest event of an event sensor (the gear), or throws for a type with no events. */
    int getSensorEvent(int type);

    /** The latest value of a value sensor (the speed, m/s), or throws for a type with no values. */
    float getSensorLatestValue(int type);
}
