import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.epiphan.vga2usb.GrabParameters;

/** Test helper: runs the program as main joins it, and works its windows. */
class Program {
	static VGAGrabber viewer;
	static VGAGrabber.GParam gp;
	static Thread loop;

	/** Starts main on a daemon thread with that signal (null: none) and returns the main thread. */
	static Thread main(String signal, String... args) {
		// The property is cleared for null, so a signal left by an earlier test cannot open a
		// grabber.
		if(signal == null) { System.clearProperty("vga2usb.signal"); } else { System.setProperty("vga2usb.signal", signal); }
		Thread t=new Thread(() -> VGAGrabber.main(args));
		// Daemon, so a main that never returns does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Starts the program and waits until its mode is set up for good. */
	static VGAGrabber start(String signal, String... args) {
		loop=main(signal, args);
		waitFor("the viewer", () -> {
			for(java.awt.Frame f : java.awt.Frame.getFrames()) {
				if(f instanceof VGAGrabber) { viewer=(VGAGrabber)f; }
			}
			// The viewer counts as up once its gradient image exists.
			return viewer != null && viewer.igradient != null;
		});
		// The first frame's size sets the mode up a second time: two frames more are past it.
		frames(2);
		gp=viewer.gpframe;
		return viewer;
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Every wait gives up after 60 s, polling every 10 ms.
		long end=System.currentTimeMillis()+60000;
		while(!done.getAsBoolean()) {
			if(System.currentTimeMillis() > end) { throw new AssertionError("timed out waiting for "+what); }
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Waits until the frame loop has finished n more frames. */
	static void frames(int n) {
		for(int i=0; i<n; i++) {
			// A frame counts as finished when the loop puts a new image object in igradient.
			Image old=viewer.igradient;
			waitFor("a frame", () -> viewer.igradient != old);
		}
	}

	static GrabParameters params() {
		try {
			return VGAGrabber.grabber.getGrabParameters();
		} catch (IOException e) {
			// Rethrown unchecked so that the call fits inside the lambdas passed to waitFor.
			throw new UncheckedIOException(e);
		}
	}

	/** hshift, vshift, pllshift, phase, offsets r/g/b and gains r/g/b, as the fields show them. */
	static String values(GrabParameters p) {
		return p.hshift+" "+p.vshift+" "+p.pllshift+" "+p.phase+" "+p.offset_r+" "+p.offset_g+" "+p.offset_b+" "+p.gain_r+" "+p.gain_g+" "+p.gain_b;
	}

	/** Sets the grabber's parameters directly, and waits until the program has read them back. */
	static void set(int hshift, int pllshift, int phase) throws Exception {
		GrabParameters p=params();
		p.hshift=hshift;
		p.vshift=0;
		p.pllshift=pllshift;
		p.phase=phase;
		// Offsets of 31 and gains of 182 are the values the fields show at start, so only the
		// three given values differ.
		p.offset_r=p.offset_g=p.offset_b=31;
		p.gain_r=p.gain_g=p.gain_b=182;
		VGAGrabber.grabber.setGrabParameters(p);
		// Two frames, so at least one whole frame begins after the new parameters are in place.
		frames(2);
	}

	static void edt(Runnable r) throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(JButton b) throws Exception {
		edt(b::doClick);
	}

	/**
	 * Types text into a field and presses Enter; a message it brings stays open. The field gets
	 * the focus first, as the user's click gives it, so that the frame loop leaves its text alone.
	 */
	static void type(JTextField f, String text) throws Exception {
		edt(f::requestFocus);
		waitFor("the focus", f::isFocusOwner);
		// invokeLater rather than invokeAndWait, because a message raised by the action is modal
		// and would block this call until it is closed.
		SwingUtilities.invokeLater(() -> { f.setText(text); f.postActionEvent(); });
	}

	/** Presses a key through the window's own bindings. */
	static void key(JComponent content, String key) throws Exception {
		Object name=content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key));
		edt(() -> content.getActionMap().get(name).actionPerformed(null));
	}

	static JOptionPane message() {
		for(Window w : Window.getWindows()) {
			if(w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	/** Waits for a message shown on the event thread, closes it and returns its text. */
	static String closeMessage() {
		return closeMessage(null);
	}

	/** The same for a message shown on another thread, once that thread waits in its modal loop. */
	static String closeMessage(Thread shower) {
		waitFor("a message", () -> message() != null && (shower == null
			|| shower.getState() == Thread.State.WAITING && Arrays.toString(shower.getStackTrace()).contains("WaitDispatchSupport.enter")));
		JOptionPane pane=message();
		// Setting the value closes the option pane's dialog, as pressing OK does.
		SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitFor("the message to close", () -> message() == null);
		return (String)pane.getMessage();
	}

	/**
	 * Reads what the frame loop shows while the loop waits for the viewer's tree lock: it takes
	 * that lock to size the viewer's picture, after it has filled in the fields and drawn the
	 * images of the frame before.
	 */
	static <T> T paused(Supplier<T> read) {
		ThreadMXBean threads=ManagementFactory.getThreadMXBean();
		// While this thread holds the tree lock, the loop stops at its next resize. Once it is
		// blocked there, the fields and images belong to one whole frame and cannot change while
		// read runs.
		synchronized(viewer.getTreeLock()) {
			waitFor("the frame loop to pause", () -> threads.getThreadInfo(loop.getId()).getLockOwnerId() == Thread.currentThread().getId());
			return read.get();
		}
	}

	/** A copy of an image that the frame loop draws. */
	static BufferedImage snapshot(Image im) {
		return paused(() -> {
			BufferedImage b=(BufferedImage)im;
			int w=b.getWidth();
			int h=b.getHeight();
			BufferedImage copy=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			copy.setRGB(0, 0, w, h, b.getRGB(0, 0, w, h, null, 0, w), 0, w);
			return copy;
		});
	}
}
