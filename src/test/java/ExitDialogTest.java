/*
 * Drives one emulated canvas through soft-key codes. -6 toggles the exit dialog, and -7 opens the
 * info screen. Pressed while the dialog is open, -7 sets the stop flag, and the canvas thread must
 * then finish.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitDialogTest {

	@Test
	public void leftSoftKeyOpensTheDialogWhoseRightSoftKeyEndsTheMidlet() throws Exception {
		TrumpetCanvas canvas = Emulator.start("240", "320");
		canvas.keyPressed(-6);
		assertTrue(canvas.exitDialogOpen);
		canvas.keyPressed(-6);
		assertFalse(canvas.exitDialogOpen);
		assertFalse(canvas.infoOpen);
		canvas.keyPressed(-7);
		assertTrue(canvas.infoOpen);
		assertFalse(canvas.exitDialogOpen);
		canvas.keyPressed(-5);
		canvas.keyPressed(-6);
		canvas.keyPressed(-7);
		assertFalse(canvas.infoOpen);
		// The dialog's right soft key sets the static flag to 1 rather than only closing the
		// dialog.
		assertEquals(1, TrumpetCanvas.stopFlag);
		// Waits up to two seconds for the canvas thread to see the flag and return.
		canvas.thread.join(2000);
		assertFalse(canvas.thread.isAlive());
	}

}
