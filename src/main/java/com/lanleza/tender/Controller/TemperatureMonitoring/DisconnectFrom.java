/*
 * Records which of seven named situations a disconnect is attributed to, stored as a single int
 * that starts at the inactive value. The getter and setter carry the IntDef annotation, so lint
 * warns when a value outside the constant set is passed. That check exists only at compile time,
 * and any int can still be stored at runtime.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisconnectFrom {

    public static final int DISCONNECT_FROM_INACTIVE                           = 0x00;

    public static final int DISCONNECT_FROM_SWITCH    = 0x01;

    public static final int DISCONNECT_FROM_MONITOR_SCAN                         = 0x02;

    public static final int DISCONNECT_FROM_FIRST_STEP_SCAN                      = 0x03;

    public static final int DISCONNECT_FROM_SEARCH_DEVICE_SCAN                      = 0x04;

    public static final int DISCONNECT_FROM_TIMEOUT                      = 0x05;

    public static final int DISCONNECT_FROM_QUIT                      = 0x06;

    /**
     * Adding a new constant means listing it here too, or lint will reject it wherever the
     * annotated setter is called.
     */
    @IntDef({DISCONNECT_FROM_INACTIVE, DISCONNECT_FROM_SWITCH, DISCONNECT_FROM_MONITOR_SCAN, DISCONNECT_FROM_FIRST_STEP_SCAN, DISCONNECT_FROM_SEARCH_DEVICE_SCAN, DISCONNECT_FROM_TIMEOUT, DISCONNECT_FROM_QUIT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisconnectFromDef {
    }

    /**
     * Package-private, so same-package code can write it directly and skip the annotated setter.
     */
    @DisconnectFromDef
    int disconnectFrom = DISCONNECT_FROM_INACTIVE;

    @DisconnectFromDef
    public int getDisconnectFrom() {
        return disconnectFrom;
    }

    public void setDisconnectFrom(@DisconnectFromDef int disconnectFrom) {
        this.disconnectFrom = disconnectFrom;
    }
}
