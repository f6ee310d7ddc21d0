/*
 * Stand-in for the VGA2USB grabber's Java SDK: the mode detected on the VGA input.
 */
package com.epiphan.vga2usb;

public class VideoMode {
	private final int width;
	private final int height;
	private final double refresh;

	VideoMode(int width, int height, double refresh) {
		this.width=width;
		this.height=height;
		this.refresh=refresh;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	/** Vertical refresh rate in Hz. */
	public double getRefreshRate() { return refresh; }
}
