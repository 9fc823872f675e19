/*
 * One row of the tone list: names, raw resource and selection flag.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting.RingTone;

/**
 * 铃声列表的一项
 */
public class RingToneItemData {
    public String displayName;
    public String actualName;
    public boolean isSelected;
    public int resourceId;
}
