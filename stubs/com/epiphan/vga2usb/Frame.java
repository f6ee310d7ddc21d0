/*
 * Stand-in for the VGA2USB grabber's Java SDK: a grabbed frame as a picture.
 */
package com.epiphan.vga2usb;

import java.awt.image.BufferedImage;

public class Frame {
	private final BufferedImage image;

	Frame(BufferedImage image) {
		this.image=image;
	}

	public BufferedImage getImage() { return image; }

	public int getWidth() { return image.getWidth(); }

	public int getHeight() { return image.getHeight(); }
}
