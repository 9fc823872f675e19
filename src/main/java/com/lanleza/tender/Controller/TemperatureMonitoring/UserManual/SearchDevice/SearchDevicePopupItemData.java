/*
 * Plain row data for a scanned BLE device: label, icon, signal strength, identifiers and device.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring.UserManual.SearchDevice;

import com.clj.fastble.data.BleDevice;

public class SearchDevicePopupItemData {

    public String title;
    public int resourceId;
    public int rssi;

    public String mac;
    public String uuid;

    public BleDevice bleDevice;
}
