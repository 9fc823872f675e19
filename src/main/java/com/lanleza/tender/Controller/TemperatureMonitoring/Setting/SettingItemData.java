/*
 * Plain holder for one settings row: title, subtitle and icon drawable id.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.Setting;

public class SettingItemData {

    public String title;
    public String subTitle;

    public int resourceId;

}
