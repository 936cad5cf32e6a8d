/*
 * Starts the emulator at 176x220, a width other than 240. It paints the canvas and expects a white
 * top-left pixel and at least one black pixel, taken as the message text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class UnsupportedWidthTest {

	@Test
	public void anotherWidthShowsTheMessageOnWhite() throws Exception {
		TrumpetCanvas canvas = Emulator.start("176", "220");
		Image image = Image.createImage(176, 220);
		canvas.paint(image.getGraphics());
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		assertEquals(0xffffffff, pixels[0]);
		boolean text = false;
		for (int i = 0; i < pixels.length; i++)
			text |= pixels[i] == 0xff000000;
		assertTrue(text);
	}

}
