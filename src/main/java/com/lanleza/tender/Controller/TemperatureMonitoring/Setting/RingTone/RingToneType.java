/*
 * Holds one ring tone kind as an int, limited by the RingToneTypeDef annotation to the three
 * constants below, with low battery as the default.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 铃声类型
 */
public class RingToneType {

    /**
     * With SOURCE retention the check exists only for lint and leaves nothing at runtime, so
     * setRingToneType still accepts any int.
     */
    @IntDef({RING_TONE_TYPE_LOW_BATTERY,
            RING_TONE_TYPE_HIGH_TEMP,
            RING_TONE_TYPE_BLUETOOTH_DISCONNECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RingToneTypeDef {
    }

    public static final int RING_TONE_TYPE_LOW_BATTERY = 0; // 探头低电量
    public static final int RING_TONE_TYPE_HIGH_TEMP = 1; // 高温报警
    public static final int RING_TONE_TYPE_BLUETOOTH_DISCONNECT = 2; // 连接断开

    @RingToneTypeDef
    int ringToneType = RING_TONE_TYPE_LOW_BATTERY;

    public int getRingToneType() {
        return ringToneType;
    }

    public void setRingToneType(@RingToneTypeDef int ringToneType) {
        this.ringToneType = ringToneType;
    }


}
