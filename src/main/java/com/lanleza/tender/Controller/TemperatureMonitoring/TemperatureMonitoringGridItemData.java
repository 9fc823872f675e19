/*
 * Mutable record for one grid cell: status code, temperature, current-cell flag and time label.
 */
package com.lanleza.tender.Controller.TemperatureMonitoring;

public class TemperatureMonitoringGridItemData {

    public int tempStatus;
    public double temp;
    public boolean isCurr;
    public String time;

    public TemperatureMonitoringGridItemData() {
    }
}
