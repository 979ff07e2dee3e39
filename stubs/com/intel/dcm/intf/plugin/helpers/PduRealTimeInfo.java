/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.Date;

public class PduRealTimeInfo {
    private Date time;
    private int outletNumber, powerUnitDivisor, power;
    private PduPhaseInfo[] phaseData;
    private PduOutletInfo[] outletData;
    private PduSensorInfo[] temperature, humidity;

    public void setTime(Date time) { this.time = time; }
    public Date getTime() { return time; }
    public void setOutletNumber(int outletNumber) { this.outletNumber = outletNumber; }
    public int getOutletNumber() { return outletNumber; }
    public void setPowerUnitDivisor(int powerUnitDivisor) { this.powerUnitDivisor = powerUnitDivisor; }
    public int getPowerUnitDivisor() { return powerUnitDivisor; }
    public void setPower(int power) { this.power = power; }
    public int getPower() { return power; }
    public void setPhaseData(PduPhaseInfo[] phaseData) { this.phaseData = phaseData; }
    public PduPhaseInfo[] getPhaseData() { return phaseData; }
    public void setOutletData(PduOutletInfo[] outletData) { this.outletData = outletData; }
    public PduOutletInfo[] getOutletData() { return outletData; }
    public void setTemperature(PduSensorInfo[] temperature) { this.temperature = temperature; }
    public PduSensorInfo[] getTemperature() { return temperature; }
    public void setHumidity(PduSensorInfo[] humidity) { this.humidity = humidity; }
    public PduSensorInfo[] getHumidity() { return humidity; }
}
