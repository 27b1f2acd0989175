// Stand-in for the ECARX xui adapt API's ICar (car firmware, test class path only): the car
// handle that Car.create gives, with its sensor manager.
package com.ecarx.xui.adaptapi.car;

import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public interface ICar {
    ISensor getSensorManager();
}
