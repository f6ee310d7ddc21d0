import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 16: closing either window ends the program. */
class CloseTest {
	/** In the child JVM: starts the program and closes the viewer, or with "parameters" the Parameters window. */
	public static void main(String[] args) throws Exception {
		Window w=Program.start("stubs/pattern.png");
		if(args[0].equals("parameters")) { w=Program.gp; }
		Window closing=w;
		Program.edt(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
		// If closing does not end the JVM, this exits with 3 after 20 s, so the test fails instead
		// of passing.
		Thread.sleep(20000);
		System.exit(3);
	}

	@Test
	void closingEitherWindowEndsTheProgram() throws Exception {
		// Each window is closed in its own child JVM, because ending the program ends the JVM it
		// runs in.
		for(String window : new String[] {"viewer", "parameters"}) {
			Process p=new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
				"-cp", System.getProperty("java.class.path"), "CloseTest", window).inheritIO().start();
			p.waitFor(60, TimeUnit.SECONDS);
			p.destroyForcibly();
			assertEquals(0, p.exitValue(), window);
		}
	}
}
