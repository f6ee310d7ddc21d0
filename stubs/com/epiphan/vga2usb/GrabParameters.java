/*
 * Stand-in for the VGA2USB grabber's Java SDK: the grabber's sampling parameters.
 */
package com.epiphan.vga2usb;

public class GrabParameters {
	public int flags;
	public int hshift;
	public int vshift;
	public int pllshift;
	public int phase;
	public int gain_r;
	public int gain_g;
	public int gain_b;
	public int offset_r;
	public int offset_g;
	public int offset_b;
}
