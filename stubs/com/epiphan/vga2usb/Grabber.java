/*
 * Stand-in for the VGA2USB grabber's Java SDK and the device behind it. The VGA signal is the
 * picture file named by the system property vga2usb.signal (its size is the mode, its refresh
 * rate the property vga2usb.refresh, default 60 Hz). Each grab samples that picture with the
 * current grab parameters, as the grabber's sampler would.
 */
package com.epiphan.vga2usb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Grabber {
	/** The one grabber's serial number. */
	static final String SERIAL="V2U000001";
	private final int[] signal;
	private final int width;
	private final int height;
	private final VideoMode mode;
	private volatile GrabParameters gp=new GrabParameters();

	/** Opens the first grabber; IOException when no signal can be read. */
	public Grabber() throws IOException {
		String name=System.getProperty("vga2usb.signal");
		if(name == null) { throw new IOException("no grabber: vga2usb.signal is not set"); }
		BufferedImage picture=ImageIO.read(new File(name));
		if(picture == null) { throw new IOException("no grabber: can't read "+name); }
		width=picture.getWidth();
		height=picture.getHeight();
		signal=picture.getRGB(0, 0, width, height, null, 0, width);
		mode=new VideoMode(width, height, Double.parseDouble(System.getProperty("vga2usb.refresh", "60")));
		gp.offset_r=gp.offset_g=gp.offset_b=31;
		gp.gain_r=gp.gain_g=gp.gain_b=182;
	}

	/** Opens the grabber of that serial number; IOException for any other. */
	public Grabber(String serial) throws IOException {
		this();
		if(!SERIAL.equals(serial)) { throw new IOException("no grabber with serial "+serial); }
	}

	public String getSN() { return SERIAL; }

	public VideoMode detectVideoMode() throws IOException { return mode; }

	public GrabParameters getGrabParameters() throws IOException { return copy(gp); }

	public void setGrabParameters(GrabParameters p) throws IOException { gp=copy(p); }

	public Frame grabFrame() throws IOException {
		BufferedImage image=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, sample(), 0, width);
		return new Frame(image);
	}

	/** Only RGB24 is offered; the flag is not read. */
	public RawFrame grabRawFrame(PixelFormat format, boolean flag) throws IOException {
		int[] pixels=sample();
		byte[] buffer=new byte[pixels.length*3];
		for(int i=0; i<pixels.length; i++) {
			buffer[3*i]=(byte)(pixels[i] >> 16);
			buffer[3*i+1]=(byte)(pixels[i] >> 8);
			buffer[3*i+2]=(byte)pixels[i];
		}
		return new RawFrame(buffer, width, height);
	}

	private static GrabParameters copy(GrabParameters p) {
		GrabParameters c=new GrabParameters();
		c.flags=p.flags;
		c.hshift=p.hshift;
		c.vshift=p.vshift;
		c.pllshift=p.pllshift;
		c.phase=p.phase;
		c.gain_r=p.gain_r;
		c.gain_g=p.gain_g;
		c.gain_b=p.gain_b;
		c.offset_r=p.offset_r;
		c.offset_g=p.offset_g;
		c.offset_b=p.offset_b;
		return c;
	}

	/**
	 * One frame as packed 0xRRGGBB. Pixel (x, y) is taken from signal row y + vshift at
	 * t = (x + hshift) * T / (T + pllshift) + (phase - 20) / 32, T = width * 5 / 4 being the
	 * line's total pixels. Between two signal pixels the line follows a raised cosine, and
	 * outside the picture it is black.
	 */
	private int[] sample() {
		GrabParameters p=gp;
		double total=width*5/4;
		int[] j=new int[width];
		double[] c=new double[width];
		for(int x=0; x<width; x++) {
			double t=(x+p.hshift)*total/(total+p.pllshift)+(p.phase-20)/32.0;
			j[x]=(int)Math.floor(t);
			c[x]=(1-Math.cos(Math.PI*(t-j[x])))/2;
		}
		int[] offset={p.offset_r, p.offset_g, p.offset_b};
		int[] gain={p.gain_r, p.gain_g, p.gain_b};
		int[] pixels=new int[width*height];
		for(int y=0; y<height; y++) {
			int sy=y+p.vshift;
			for(int x=0; x<width; x++) {
				int s0=level(j[x], sy);
				int s1=level(j[x]+1, sy);
				int rgb=0;
				for(int ch=0; ch<3; ch++) {
					int shift=16-8*ch;
					double s=(1-c[x])*((s0 >> shift) & 0xFF)+c[x]*((s1 >> shift) & 0xFF);
					int v=(int)((s+31-offset[ch])*255/(gain[ch]+73));
					rgb|=Math.max(0, Math.min(255, v)) << shift;
				}
				pixels[x+y*width]=rgb;
			}
		}
		return pixels;
	}

	/** The signal at (x, y), black outside the picture. */
	private int level(int x, int y) {
		if(x<0 || y<0 || x>=width || y>=height) { return 0; }
		return signal[x+y*width];
	}
}
