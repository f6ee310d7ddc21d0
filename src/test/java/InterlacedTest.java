/*
 * Starts the program on a 120 Hz signal and checks that the title keeps the detected rate while
 * the mode panel shows 60 Hz interlaced with 240-line fields.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 9 above 86 Hz: the mode is shown as interlaced. */
class InterlacedTest {
	@Test
	void modeAbove86HzIsShownInterlaced() throws Exception {
		// Set before start, as the stub reads it when the grabber is opened.
		System.setProperty("vga2usb.refresh", "120");
		VGAGrabber viewer=Program.start("stubs/pattern.png");
		assertEquals("V2U000001: 640x480 @ 120.0 Hz", viewer.getTitle());
		String s=Program.gp.jl_modeinfo.getText();
		assertTrue(s.contains("640x480 @ 60 Hz interlaced<br>(640x240 @ 120 Hz)<br>"), s);
		assertTrue(s.contains("Epiphan Interlaced Hack: <br>Vertical&nbsp : Front Porch / Sync / Back Porch: 4 / 4 / 14<br>"), s);
	}
}
