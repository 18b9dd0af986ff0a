/*
 * Stand-in for the handheld's cn.pda.serialport.SerialPort (a native GPIO and power driver): it keeps the state
 * of the pins and power lines the app sets, so a run can read what the app asked of the device.
 */
package cn.pda.serialport;

import java.util.HashMap;
import java.util.Map;

public class SerialPort {

    private final Map<Integer, Boolean> gpio = new HashMap<>();
    private boolean power3v3;
    private boolean scanerPower;

    public void setGPIOhigh(int pin) {
        gpio.put(pin, true);
    }

    public void setGPIOlow(int pin) {
        gpio.put(pin, false);
    }

    /** The level last set on the pin, or null when the app never set it. */
    public Boolean getGPIO(int pin) {
        return gpio.get(pin);
    }

    public void power3v3on() {
        power3v3 = true;
    }

    public void power3v3off() {
        power3v3 = false;
    }

    public void scaner_poweron() {
        scanerPower = true;
    }

    public void scaner_poweroff() {
        scanerPower = false;
    }

    public boolean isPowered() {
        return power3v3 && scanerPower;
    }
}
