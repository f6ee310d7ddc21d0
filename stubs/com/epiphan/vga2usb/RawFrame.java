/*
 * Stand-in for the VGA2USB grabber's Java SDK: a grabbed frame as raw pixel bytes.
 */
package com.epiphan.vga2usb;

public class RawFrame {
	private final byte[] pixels;
	private final int width;
	private final int height;

	RawFrame(byte[] pixels, int width, int height) {
		this.pixels=pixels;
		this.width=width;
		this.height=height;
	}

	/** RGB24: 3 bytes a pixel, R, G, B, row after row. */
	public byte[] getPixelBuffer() { return pixels; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
