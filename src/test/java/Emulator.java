import org.microemu.app.Headless;

/** Starts Football in MicroEmulator's headless mode, as the host does, and waits for its canvas. */
final class Emulator {

	static final TrumpetCanvas start(String width, String height) throws Exception {
		Headless.main(new String[] { "--resizableDevice", width, height,
				"--appclassloader", "system", "Football" });
		for (int i = 0; i < 100 && TrumpetCanvas.instance == null; i++)
			Thread.sleep(50);
		return TrumpetCanvas.instance;
	}

}
