import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Job 7 on the first grabber, opened with no argument. */
class AutoTest {
	/**
	 * Presses AUTO and waits for it to end. The button is disabled while AUTO runs and is enabled
	 * again when it ends, so its state marks the end.
	 */
	static void auto(VGAGrabber.GParam gp) throws Exception {
		Program.click(gp.b_auto);
		assertFalse(gp.b_auto.isEnabled());
		Program.waitFor("AUTO to end", gp.b_auto::isEnabled);
		// AUTO's last step is sent with the next frame.
		Program.frames(1);
	}

	@Test
	void autoAlignsAndLevelsThePatternAndStopEndsIt() throws Exception {
		VGAGrabber viewer=Program.start("stubs/pattern.png");
		assertTrue(viewer.getTitle().startsWith("V2U000001: "), viewer.getTitle());
		VGAGrabber.GParam gp=Program.gp;
		// With the PLL far off the borders can't both be seen: AUTO warns, and that warning
		// is not given again once the PLL is right.
		Program.type(gp.tf_pll, "8");
		Program.waitFor("the PLL", () -> Program.params().pllshift == 8);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		PrintStream console=System.out;
		// The console is captured so that AUTO's warnings can be checked. The finally block
		// restores it even when an assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			auto(gp);
			assertTrue(out.toString().contains("Could not find ideal horizontal position"));
			out.reset();
			Program.type(gp.tf_pll, "0");
			Program.type(gp.tf_hori, "-3");
			Program.type(gp.tf_verti, "-2");
			Program.waitFor("the misalignment", () -> Program.values(Program.params()).startsWith("-3 -2 0 "));
			auto(gp);
		} finally {
			System.setOut(console);
		}
		assertEquals("1 0 0 20 29 29 29 184 184 184", Program.values(Program.params()));
		assertFalse(out.toString().contains("Could not find"), out.toString());

		// With black crush on, AUTO settles one offset step higher and one gain step lower.
		Program.edt(() -> gp.ch_blackcrush.setSelected(true));
		auto(gp);
		assertEquals("1 0 0 20 30 30 30 183 183 183", Program.values(Program.params()));

		Program.click(gp.b_auto);
		// Five frames let AUTO get under way before STOP is pressed.
		Program.frames(5);
		Program.click(gp.b_stop);
		assertTrue(gp.b_auto.isEnabled());
		assertFalse(gp.b_stop.isEnabled());
		Program.frames(2);
		// Two frames let the last step that was already sent take effect. After that, the
		// parameters must not change.
		String stopped=Program.values(Program.params());
		Program.frames(5);
		assertEquals(stopped, Program.values(Program.params()));
	}
}
