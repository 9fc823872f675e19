/*
 * Holds one Bluetooth service selector as an int, which starts at the none value and is read and
 * written through a getter and setter. The IntDef annotation lets lint flag any value outside the
 * four constants. Because its retention is SOURCE only, nothing checks the value at runtime.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BluetoothServices {

    public static final int BLUETOOTH_SERVICES_NONE                           = 0x00;

    public static final int BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE    = 0x01;

    public static final int BLUETOOTH_SERVICES_DEVICE_INFOMATION                         = 0x02;

    public static final int BLUETOOTH_SERVICES_OAD                         = 0x03;

    @IntDef({BLUETOOTH_SERVICES_NONE, BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE, BLUETOOTH_SERVICES_DEVICE_INFOMATION, BLUETOOTH_SERVICES_OAD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BluetoothServicesDef {
    }

    /**
     * Package-private, so code in the same package can assign it directly without going through
     * the annotated setter.
     */
    @BluetoothServicesDef
    int bluetoothServices = BLUETOOTH_SERVICES_NONE;

    @BluetoothServicesDef
    public int getBluetoothServices() {
        return bluetoothServices;
    }

    public void setBluetoothServices(@BluetoothServicesDef int bluetoothServices) {
        this.bluetoothServices = bluetoothServices;
    }
}
