/*
 * Three Bluetooth states produced by ShellStatusLevels.bluetooth.
 */
package com.melvolin.diplay.ui.shell;

public enum ShellBluetooth {
    OFF,
    ON,
    CONNECTED
}
