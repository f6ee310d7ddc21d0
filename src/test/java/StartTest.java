/*
 * Runs main with a serial the stub lacks, then with no signal, closing each message once main's
 * thread waits in its modal loop, and checks that the thread ends without a viewer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

/** Job 1: starting on a grabber that isn't there. */
class StartTest {
	@Test
	void noGrabberShowsTheMessageAndEnds() throws Exception {
		Thread t=Program.main("stubs/pattern.png", "NOSUCH");
		assertEquals("No Grabber Device with name NOSUCH found !", Program.closeMessage(t));
		t.join(10000);
		assertFalse(t.isAlive());

		t=Program.main(null);
		assertEquals("No Grabber Device found !", Program.closeMessage(t));
		t.join(10000);
		assertFalse(t.isAlive());
		for(Frame f : Frame.getFrames()) { assertFalse(f instanceof VGAGrabber); }
	}
}
