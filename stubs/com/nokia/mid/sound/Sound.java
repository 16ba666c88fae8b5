/*
 * Stand-in for the Nokia phone's sound device, which no registry serves. It takes the tone and
 * plays nothing: there is no phone speaker here.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {}

	public void play(int loop) {}
}
