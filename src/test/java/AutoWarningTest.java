/*
 * Runs AUTO on the test pattern with its outermost rows and columns painted black, catching
 * standard output, and checks that both the horizontal and the vertical warning are printed.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** AUTO's failure path, on a picture with no border. */
class AutoWarningTest {
	@Test
	void autoWarnsWithoutABorderAndStillEnds() throws Exception {
		BufferedImage picture=ImageIO.read(new File("stubs/pattern.png"));
		// The loops assume a 640x480 picture and black out its one-pixel edge.
		for(int x=0; x<640; x++) { picture.setRGB(x, 0, 0); picture.setRGB(x, 479, 0); }
		for(int y=0; y<480; y++) { picture.setRGB(0, y, 0); picture.setRGB(639, y, 0); }
		File signal=File.createTempFile("noborder", ".png");
		signal.deleteOnExit();
		ImageIO.write(picture, "png", signal);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		PrintStream console=System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Program.start(signal.getPath());
			// auto returns only once the AUTO button is enabled again, so reaching the checks
			// below shows that AUTO ended.
			AutoTest.auto(Program.gp);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("Could not find ideal horizontal position - Check Screen Width / PLL"));
		assertTrue(out.toString().contains("Could not find ideal vertical position - Check Screen Height"));
	}
}
