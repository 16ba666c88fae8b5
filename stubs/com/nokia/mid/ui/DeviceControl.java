/*
 * Stand-in for the Nokia phone's light control, which no registry serves. There are no lights
 * here to turn on or off.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {}
}
