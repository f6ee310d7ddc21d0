/*
 * Drives one program, opened by serial in start(), through ordered tests that mostly first put the
 * stub grabber in a known state with Program.set and then check the title, fields, buttons, keys,
 * messages and graphs. Parameters compare as Program.values strings, and graph images are mostly
 * copied through Program.snapshot. The tests without @Order check Mode, spline and
 * setGainOffsPhase on their own, and JUnit runs them after the ordered ones.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import com.epiphan.vga2usb.GrabParameters;
import com.epiphan.vga2usb.PixelFormat;
import com.epiphan.vga2usb.RawFrame;

/** Jobs 2 to 6 and 8 to 15 on one running program, opened by serial, and the rules they rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class ViewerTest {
	static VGAGrabber viewer;
	static VGAGrabber.GParam gp;

	@BeforeAll
	static void start() {
		// The serial given is the stub grabber's own; start returns only once two frames are past
		// the mode setup.
		viewer=Program.start("stubs/pattern.png", "V2U000001");
		gp=Program.gp;
	}

	/** The ten fields, as the frame loop last filled them in. */
	static String fields() {
		// Read while the frame loop is paused, so all ten texts come from the same frame's
		// fill-in.
		return Program.paused(() -> {
			String s="";
			for(JTextField f : new JTextField[] {gp.tf_hori, gp.tf_verti, gp.tf_pll, gp.tf_phase, gp.tf_ro, gp.tf_go, gp.tf_bo, gp.tf_rg, gp.tf_gg, gp.tf_bg}) {
				s+=(s.isEmpty() ? "" : " ")+f.getText();
			}
			return s;
		});
	}

	static void waitFor(String values) {
		// Polls the grabber itself, not the fields, until its parameters match; fails after 60 s.
		Program.waitFor(values, () -> Program.values(Program.params()).equals(values));
	}

	/** Pixels of that colour in the image. */
	static int count(BufferedImage b, int rgb) {
		int n=0;
		for(int x=0; x<b.getWidth(); x++) {
			for(int y=0; y<b.getHeight(); y++) {
				if((b.getRGB(x, y) & 0xFFFFFF) == rgb) { n++; }
			}
		}
		return n;
	}

	/** Columns of that colour in at least 9 rows of 10 of the image. */
	static int columns(BufferedImage b, int rgb) {
		int n=0;
		for(int x=0; x<b.getWidth(); x++) {
			int c=0;
			for(int y=0; y<b.getHeight(); y++) {
				if((b.getRGB(x, y) & 0xFFFFFF) == rgb) { c++; }
			}
			// Integer form of c/height >= 0.9: for a height of 480 a column counts from 432
			// matching pixels.
			if(c*10 >= b.getHeight()*9) { n++; }
		}
		return n;
	}

	@Test @Order(1)
	void liveViewShowsEveryFrameAndReadsTheParametersBack() throws Exception {
		assertEquals("V2U000001: 640x480 @ 60.0 Hz", viewer.getTitle());
		ImageIcon icon=(ImageIcon)viewer.label.getIcon();
		assertEquals(640, icon.getIconWidth());
		assertEquals(480, icon.getIconHeight());
		assertTrue(gp.isShowing());
		assertEquals("Parameters", gp.getTitle());
		// The stub grabber opens with offsets 31, gains 182 and everything else 0.
		assertEquals("0 0 0 0 31 31 31 182 182 182", fields());
		Program.set(5, 0, 20);
		assertEquals("5 0 0 20 31 31 31 182 182 182", fields());
		BufferedImage shown=(BufferedImage)((ImageIcon)viewer.label.getIcon()).getImage();
		// At phase 20 the stub samples whole pixels at t = x + hshift, and offset 31 with gain 182
		// maps a level s to s*255/255 = s; so column 634 takes signal column 639, the white
		// border, and 635 falls past the picture.
		assertEquals(0xFFFFFF, shown.getRGB(634, 100) & 0xFFFFFF, "the right border 5 px to the left");
		assertEquals(0, shown.getRGB(635, 100) & 0xFFFFFF);
	}

	@Test @Order(2)
	void stepButtonsStepAndHoldTheirRanges() throws Exception {
		Program.set(0, 0, 0);
		// Horizontal minus raises hshift to 1, and phase minus at 0 stays at its floor, as the
		// string below shows.
		Program.click(gp.b_hori_m);
		Program.click(gp.b_verti_p);
		Program.click(gp.b_pll_m);
		Program.click(gp.b_phase_m);
		Program.click(gp.b_ro_m);
		Program.click(gp.b_gg_p);
		waitFor("1 1 -1 0 30 31 31 182 183 182");
		// Red offset 30 maps black to (0+31-30)*255/255 = 1, so this pixel reading 0x010000 (alpha
		// FF) shows a frame grabbed after the clicks.
		Program.waitFor("the next frame to show the red offset", () ->
			((BufferedImage)((ImageIcon)viewer.label.getIcon()).getImage()).getRGB(100, 200) == 0xFF010000);

		// Phase and blue gain are put at their tops, 31 and 255, so the plus clicks below must
		// leave them there.
		GrabParameters p=Program.params();
		p.phase=31;
		p.gain_b=255;
		VGAGrabber.grabber.setGrabParameters(p);
		Program.frames(2);
		Program.click(gp.b_phase_p);
		Program.click(gp.b_bg_p);
		Program.click(gp.b_hori_p);
		waitFor("0 1 -1 31 30 31 31 182 183 255");
	}

	@Test @Order(3)
	void typedValuesSetTheParameterOrTheNamedDefault() throws Exception {
		Program.set(0, 0, 0);
		// The key's edit holds the field's document until the loop waits for it there, or two
		// frames are past: then the loop and the typing both go on.
		DocumentListener held=new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Edits made off the event thread pass at once, so only the typed key is held.
				if(!SwingUtilities.isEventDispatchThread()) { return; }
				Image[] last={viewer.igradient};
				int[] frames={0};
				Program.waitFor("the loop to wait for the field", () -> {
					if(viewer.igradient != last[0]) { last[0]=viewer.igradient; frames[0]++; }
					// The loop's stack shows AbstractDocument.readLock once it blocks on this
					// document; two frames is the way out if it never does.
					return frames[0] == 2 || Arrays.toString(Program.loop.getStackTrace()).contains("AbstractDocument.readLock");
				});
			}
			public void removeUpdate(DocumentEvent e) {}
			public void changedUpdate(DocumentEvent e) {}
		};
		gp.tf_hori.getDocument().addDocumentListener(held);
		Program.type(gp.tf_hori, "7");
		waitFor("7 0 0 0 31 31 31 182 182 182");
		gp.tf_hori.getDocument().removeDocumentListener(held);
		Program.type(gp.tf_bg, "200");
		waitFor("7 0 0 0 31 31 31 182 182 200");
		Program.type(gp.tf_bg, "lots");
		// Unparsable text brings a message on the event thread and resets the field's parameter to
		// its default, 182 for a gain.
		assertEquals("Can't parse number for Blue Gain, resetting to 182", Program.closeMessage());
		Program.type(gp.tf_hori, "");
		// An empty field counts as unparsable too, and falls back to 0.
		assertEquals("Can't parse number for Horizontal Position, resetting to 0", Program.closeMessage());
		waitFor("0 0 0 0 31 31 31 182 182 182");
	}

	@Test @Order(4)
	void viewerArrowKeysPressTheShiftButtons() throws Exception {
		Program.set(0, 0, 0);
		JComponent content=(JComponent)viewer.getContentPane();
		// Pressed through the content pane's input and action maps, so no focus is needed; RIGHT
		// lowers hshift and UP raises vshift.
		Program.key(content, "RIGHT");
		Program.key(content, "UP");
		waitFor("-1 1 0 0 31 31 31 182 182 182");
		Program.key(content, "LEFT");
		Program.key(content, "LEFT");
		Program.key(content, "DOWN");
		Program.key(content, "DOWN");
		waitFor("1 -1 0 0 31 31 31 182 182 182");
	}

	@Test @Order(5)
	void resetSendsTheFirstFramesParameters() throws Exception {
		Program.set(4, 3, 9);
		Program.click(gp.b_rg_m);
		// Waiting for the gain step shows the set values were taken up; the reset then returns the
		// first frame's defaults.
		waitFor("4 0 3 9 31 31 31 181 182 182");
		Program.click(gp.b_reset);
		waitFor("0 0 0 0 31 31 31 182 182 182");
	}

	@Test @Order(6)
	void modeTimingsFoldTheShiftsIntoThePorches() throws Exception {
		Program.set(3, 0, 0);
		String s=gp.jl_modeinfo.getText();
		assertTrue(s.contains("640x480 @ 60 Hz<br>Total Pixels: 800x500<br>"), s);
		assertTrue(s.contains("HSync: Start / End: 656 / 720<br>VSync: Start / End: 483 / 487<br>"), s);
		// Front porch 656-640 = 16 less the hshift of 3 gives 13; back porch 800-720 = 80 plus 3
		// gives 83.
		assertTrue(s.contains("Custom Mode: <br>Horizontal: Front Porch / Sync / Back Porch: 13 / 64 / 83<br>"), s);
		assertFalse(s.contains("interlaced"), s);
	}

	@Test @Order(7)
	void noiseFiguresMeasureTheBlackBandAndTheGreyPatch() throws Exception {
		Program.set(0, 0, 20);
		// [.,] and the replace below accept either decimal separator of the default locale.
		assertTrue(gp.jl_n_black_g.getText().matches("Black Level G: Min: 000 Max: 000 StdDev: 000[.,]00"), gp.jl_n_black_g.getText());
		// At phase 20 the frame is the pattern, whose grey patch has a noise of -3..3: sigma 2.
		Matcher m=Pattern.compile("Grey Noise StdDev -> R: (\\S+) G: (\\S+) B: (\\S+)").matcher(gp.jl_n_grey.getText());
		assertTrue(m.matches(), gp.jl_n_grey.getText());
		// Integers spread evenly over -3..3 have a variance of (7*7-1)/12 = 4; at phase 20 with
		// default gains the stub passes them unchanged.
		for(int i=1; i<=3; i++) {
			double sigma=Double.parseDouble(m.group(i).replace(',', '.'));
			assertTrue(sigma > 1.9 && sigma < 2.1, m.group(0));
		}
	}

	@Test @Order(8)
	void gradientGraphPlotsTheBandMeansAndTheCrossings() throws Exception {
		Program.set(0, 0, 0);
		// The stub samples the same picture the same way while the parameters stay put, so this
		// raw frame matches the graph's.
		RawFrame rf=VGAGrabber.grabber.grabRawFrame(PixelFormat.RGB24, false);
		BufferedImage g=(BufferedImage)viewer.igradient;
		for(int x=0; x<640; x++) {
			for(double[] band : new double[][] {{0.61, 0.8}, {0.81, 0.89}}) {
				double sum=0;
				int n=0;
				// Byte 3*i+2 is blue; the bands run rows 292 to 383 (n = 92) and 388 to 427 (n =
				// 40).
				for(int y=(int)(480*band[0]); y<480*band[1]; y++, n++) { sum+=rf.getPixelBuffer()[3*(x+y*640)+2] & 0xFF; }
				assertEquals(0x0000FF, g.getRGB(x, 255-(int)(sum/n)) & 0xFFFFFF, "column "+x);
			}
		}
		assertEquals(0, columns(g, 0x4040FF));
		// Detuned, the odd and even columns cross twice in the left half.
		Program.set(0, 4, 20);
		assertEquals(2, columns((BufferedImage)viewer.igradient, 0x4040FF));
	}

	@Test @Order(9)
	void waveformGraphDrawsTheCurvesOnlyWithThePllDetuned() throws Exception {
		Program.set(0, 0, 20);
		assertEquals(0, count(Program.snapshot(viewer.ipixel), 0x4040FF));
		Program.set(0, 4, 20);
		// Polled, as the first snapshots after the detune can still show an earlier frame; the
		// counts are lower bounds.
		Program.waitFor("the curves and the rise time", () -> {
			BufferedImage b=Program.snapshot(viewer.ipixel);
			return count(b, 0x4040FF) > 500 && count(b, 0xFFFF20) > 1900 && columns(b, 0xFFFFFF) == 2;
		});
		Program.edt(() -> gp.ch_showrise.setSelected(false));
		Program.frames(2);
		assertEquals(0, count(Program.snapshot(viewer.ipixel), 0xFFFF20));
	}

	@Test @Order(10)
	void getLevelsMarksTheSamplePositions() throws Exception {
		Program.set(0, 4, 20);
		Program.edt(() -> gp.ch_showrise.setSelected(false));
		Program.frames(2);
		// With the rise time hidden no white column is drawn, so the two after the click come from
		// taking the levels.
		assertEquals(0, columns(Program.snapshot(viewer.ipixel), 0xFFFFFF));
		Program.click(gp.b_takelevel);
		Program.waitFor("the sample position marks", () -> columns(Program.snapshot(viewer.ipixel), 0xFFFFFF) == 2);
	}

	@Test @Order(11)
	void parameterArrowKeysMoveTheRawDots() throws Exception {
		Program.set(0, 0, 0);
		JComponent content=(JComponent)gp.getContentPane();
		Program.key(content, "RIGHT");
		// edt waits for the action to run, so pixeloffset can be checked at once without waiting
		// for a frame.
		assertEquals(1, gp.pixeloffset);
		Program.key(content, "LEFT");
		Program.key(content, "LEFT");
		assertEquals(-1, gp.pixeloffset);
	}

	@Test @Order(12)
	void syncPositionGraphDrawsEachRowsFirstCrossing() throws Exception {
		Program.set(0, 0, 20);
		assertEquals(0, columns(Program.snapshot(viewer.ihpos), 0xFFFFFF));
		// The pattern's rows are all alike, so every row sits at the leftmost position.
		Program.set(0, 4, 20);
		Program.waitFor("a row position for each row", () -> {
			BufferedImage b=Program.snapshot(viewer.ihpos);
			// Pixel (0, 50) shows the one full column is the leftmost; getRGB includes the alpha,
			// hence 0xFFFFFFFF.
			return columns(b, 0xFFFFFF) == 1 && b.getRGB(0, 50) == 0xFFFFFFFF;
		});
	}

	@Test
	void modeFollowsTheCvtFigures() {
		VGAGrabber.Mode m=viewer.new Mode(1024, 768, 60, false, false, 0);
		assertEquals("1024 1072 1176 1328 768 771 775 798", m.HDisplay+" "+m.HSyncStart+" "+m.HSyncEnd+" "+m.HTotal+" "+m.VDisplay+" "+m.VSyncStart+" "+m.VSyncEnd+" "+m.VTotal);

		m=viewer.new Mode(1920, 1080, 30, false, true, 0);
		assertEquals(30.0, m.VFrameRate, 1e-9);
		assertEquals(60.0, m.VFieldRate, 1e-9);
		assertEquals(1, m.VTotal % 2, "two fields of a half line more");
		assertTrue(m.show().contains("1920x1080 @ 30 Hz interlaced<br>(1920x540 @ 60 Hz)<br>"), m.show());

		// Width, height and the expected vsync lines: 4:3 gives 4, 16:9 5, 16:10 6, 5:4 and 15:9
		// 7, another ratio 10.
		int[][] syncs={{1024, 768, 4}, {1280, 720, 5}, {1280, 800, 6}, {1280, 1024, 7}, {1200, 720, 7}, {1000, 700, 10}};
		for(int[] s : syncs) {
			m=viewer.new Mode(s[0], s[1], 60, false, false, 0);
			assertEquals(s[2], m.VSyncEnd-m.VSyncStart, s[0]+"x"+s[1]);
		}
	}

	@Test
	void splineGoesThroughKnownCurves() {
		double[] x={0, 1, 2, 3, 4};
		double[] line={1, 3, 5, 7, 9};
		double[] y2=viewer.spline(x, line, 1e30, 1e30);
		assertEquals(6.0, viewer.splint(x, line, y2, 2.5), 1e-9);
		// With the end slopes given, a cubic is its own spline.
		double[] cube={0, 1, 8, 27, 64};
		// The end slopes of x³, 3x² at 0 and 4, are 0 and 48; then 2.5³ = 15.625 and 0.5³ = 0.125.
		y2=viewer.spline(x, cube, 0, 48);
		assertEquals(15.625, viewer.splint(x, cube, y2, 2.5), 1e-9);
		assertEquals(0.125, viewer.splint(x, cube, y2, 0.5), 1e-9);
		assertEquals(27.0, viewer.splint(x, cube, y2, 3), 1e-9);
	}

	@Test
	void setGainOffsPhaseSelectsClampsAndSets() throws Exception {
		VGAGrabber.GParam[] own=new VGAGrabber.GParam[1];
		Program.edt(() -> own[0]=viewer.new GParam(viewer));
		VGAGrabber.GParam g=own[0];
		String[] fields={"gain_r", "gain_g", "gain_b", "offset_r", "offset_g", "offset_b", "phase"};
		for(int what=0; what<fields.length; what++) {
			// A fresh GrabParameters is all zeros, so a sum of 1 over its eleven int fields shows
			// only the selected one moved.
			g.gp_read=new GrabParameters();
			g.setGainOffsPhase(what, 1, 0, 255, 0, false);
			assertEquals(1, GrabParameters.class.getField(fields[what]).getInt(g.gp_read), fields[what]);
			int sum=0;
			for(java.lang.reflect.Field f : GrabParameters.class.getFields()) { sum+=f.getInt(g.gp_read); }
			assertEquals(1, sum, "only "+fields[what]+" changes");
		}
		g.gp_read.phase=30;
		// Steps clamp: 30+5 stops at the top of 31, and offset 0-5 at the floor of 0.
		g.setGainOffsPhase(6, 5, 0, 31, 0, false);
		assertEquals(31, g.gp_read.phase);
		g.setGainOffsPhase(3, -5, 0, 255, 0, false);
		assertEquals(0, g.gp_read.offset_r);
		// With the last argument true the value is stored as given, even past the top of 31.
		g.setGainOffsPhase(6, 0, 0, 31, 40, true);
		assertEquals(40, g.gp_read.phase);
		String before=Program.values(g.gp_read);
		// Index 7 selects no field: neither a step nor a set changes anything.
		g.setGainOffsPhase(7, 1, 0, 255, 0, false);
		g.setGainOffsPhase(7, 0, 0, 255, 99, true);
		assertEquals(before, Program.values(g.gp_read));
		Program.edt(g::dispose);
	}
}
