import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7 on the first grabber, opened with no argument. */
class AutoTest {
	static void auto(VGAGrabber.GParam gp) throws Exception {
		Program.click(gp.b_auto);
		assertFalse(gp.b_auto.isEnabled());
		Program.waitFor("AUTO to end", gp.b_auto::isEnabled);
	}

	@Test
	void autoAlignsAndLevelsThePatternAndStopEndsIt() throws Exception {
		VGAGrabber viewer=Program.start("stubs/pattern.png");
		assertTrue(viewer.getTitle().startsWith("V2U000001: "), viewer.getTitle());
		VGAGrabber.GParam gp=Program.gp;
		for(int i=0; i<3; i++) { Program.click(gp.b_hori_p); }
		Program.click(gp.b_verti_m);
		Program.click(gp.b_verti_m);
		Program.waitFor("the misalignment", () -> Program.values(Program.params()).startsWith("-3 -2 "));
		auto(gp);
		assertEquals("1 0 0 20 29 29 29 184 184 184", Program.values(Program.params()));

		Program.edt(() -> gp.ch_blackcrush.setSelected(true));
		auto(gp);
		assertEquals("1 0 0 20 30 30 30 183 183 183", Program.values(Program.params()));

		Program.click(gp.b_auto);
		Program.frames(5);
		Program.click(gp.b_stop);
		assertTrue(gp.b_auto.isEnabled());
		assertFalse(gp.b_stop.isEnabled());
		Program.frames(2);
		String stopped=Program.values(Program.params());
		Program.frames(5);
		assertEquals(stopped, Program.values(Program.params()));
	}
}
