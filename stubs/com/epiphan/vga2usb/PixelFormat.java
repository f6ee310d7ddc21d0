/*
 * Stand-in for the VGA2USB grabber's Java SDK: the pixel formats a raw frame can be asked in.
 * Only RGB24 is offered here.
 */
package com.epiphan.vga2usb;

public enum PixelFormat {
	RGB24
}
