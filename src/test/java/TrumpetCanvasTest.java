/*
 * Runs every test against one canvas that the emulator starts once at 240x320. Canvas fields and
 * static state carry over from test to test, so each test first clears the dialog and info flags
 * and resets whatever else it checks. pixelAfterPaint paints into an off-screen image, either to
 * sample a pixel or just to let paint run between key presses. openPlayers reads the emulator's
 * private player list to see whether a player was closed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrumpetCanvasTest {

	/**
	 * Shared by every test, so values left by one test are seen by the next.
	 */
	static TrumpetCanvas canvas;
	static Player startPlayer;

	@BeforeClass
	public static void startEmulator() throws Exception {
		canvas = Emulator.start("240", "320");
		// Kept right after start, before any test replaces or drops the canvas player.
		startPlayer = canvas.player;
	}

	/**
	 * Each call paints a fresh 240x320 image, so no earlier frame can leak into the sampled ARGB
	 * value.
	 */
	static final int pixelAfterPaint(int x, int y) {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0];
	}

	/** The emulator's list of players that are open. */
	static final List<?> openPlayers() throws Exception {
		// The field is private and static, hence setAccessible and get with a null receiver.
		Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		return (List<?>) players.get(null);
	}

	@Test
	public void startLoadsEverythingAndPaintsTheMainScreen() throws Exception {
		canvas.infoOpen = false;
		canvas.exitDialogOpen = false;
		int ticks = canvas.tickCount;
		Thread.sleep(200);
		// A growing tick count within 200 ms shows the canvas thread is running.
		assertTrue(canvas.tickCount > ticks);
		assertNotNull(canvas.numberImages[11]);
		assertNotNull(canvas.vuImages[11]);
		assertNotNull(canvas.lightIcon);
		assertNotNull(startPlayer);
		assertEquals(0xff779cba, pixelAfterPaint(120, 160));
	}

	@Test
	public void leftAndRightChooseTheTeamColour() {
		canvas.infoOpen = false;
		canvas.exitDialogOpen = false;
		// Expected values fit selectedIndex = column + teamOffset: column stops at 2, then further
		// right presses move the offset instead, giving 2 + 1 = 3.
		canvas.column = 0;
		canvas.teamOffset = 0;
		canvas.keyPressed(-4);
		assertEquals(1, canvas.column);
		// Pressing sets keyHeld; both keyReleased and pointerReleased clear it.
		assertTrue(canvas.keyHeld);
		canvas.keyReleased(-4);
		assertFalse(canvas.keyHeld);
		canvas.keyPressed(-4);
		canvas.keyPressed(-4);
		assertEquals(2, canvas.column);
		assertEquals(1, canvas.teamOffset);
		assertEquals(3, canvas.selectedIndex);
		canvas.pointerReleased(10, 10);
		assertFalse(canvas.keyHeld);

		canvas.column = 0;
		canvas.teamOffset = 0;
		// At column 0, left wraps the offset to 9; two rights then give 2 + 9 = 11, and one more
		// wraps the offset to 0, giving 2.
		canvas.keyPressed(-3);
		assertEquals(0, canvas.column);
		assertEquals(9, canvas.teamOffset);
		canvas.keyPressed(-4);
		canvas.keyPressed(-4);
		assertEquals(11, canvas.selectedIndex);
		pixelAfterPaint(0, 0);
		canvas.keyPressed(-4);
		assertEquals(0, canvas.teamOffset);
		assertEquals(2, canvas.selectedIndex);
	}

	@Test
	public void okBlowsTheTrumpetUntilTheFourthCountStopsIt() throws Exception {
		canvas.infoOpen = false;
		canvas.exitDialogOpen = false;
		// Count starts at 1 so that three OK presses reach the fourth count.
		canvas.pressCount = 1;
		Thread.sleep(600); // stops scheduled by earlier presses have run
		// With no player left, the next press must create one.
		canvas.player = null;
		canvas.keyPressed(-5);
		final Player first = canvas.player;
		final boolean[] played = new boolean[1];
		// Records whether the latest event from the first player was END_OF_MEDIA.
		first.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				played[0] = PlayerListener.END_OF_MEDIA.equals(event);
			}
		});
		canvas.keyPressed(-5);
		canvas.keyPressed(-5);
		// Polls up to 100 times at 20 ms, about two seconds, until the player is dropped and the
		// sound has ended.
		for (int i = 0; i < 100 && (canvas.player != null || !played[0]); i++)
			Thread.sleep(20);
		assertTrue(played[0]);
		assertNull(canvas.player);
		assertEquals(1, canvas.pressCount);
		// After the stop, OK builds a new player rather than reusing the first.
		canvas.keyPressed(-5);
		assertNotNull(canvas.player);
		assertNotSame(first, canvas.player);
	}

	@Test
	public void infoScreenScrollsWithinItsPagesAndClosesOnOk() {
		canvas.infoOpen = false;
		canvas.exitDialogOpen = false;
		canvas.keyPressed(-7);
		assertTrue(canvas.infoOpen);
		assertEquals(0, TrumpetCanvas.scrollOffset);
		// Up at the top keeps the offset at 0; paint runs so the canvas can apply the key.
		canvas.keyPressed(-1);
		pixelAfterPaint(0, 0);
		assertEquals(0, TrumpetCanvas.scrollOffset);
		// A hundred down presses are taken to reach the last page; one more must not move past it.
		for (int i = 0; i < 100; i++) {
			canvas.keyPressed(-2);
			pixelAfterPaint(0, 0);
		}
		int lastPage = TrumpetCanvas.scrollOffset;
		assertTrue(lastPage > 0);
		canvas.keyPressed(-2);
		pixelAfterPaint(0, 0);
		assertEquals(lastPage, TrumpetCanvas.scrollOffset);
		int selected = canvas.selectedIndex;
		// While the info screen is open, left and right leave the team selection unchanged.
		canvas.keyPressed(-3);
		canvas.keyPressed(-4);
		assertEquals(selected, canvas.selectedIndex);
		canvas.keyPressed(-5);
		assertFalse(canvas.infoOpen);
	}

	@Test
	public void hidingTheCanvasClosesAndDropsThePlayer() throws Exception {
		canvas.infoOpen = false;
		canvas.exitDialogOpen = false;
		canvas.keyPressed(-5);
		Player playing = canvas.player;
		canvas.hideNotify();
		assertNull(canvas.player);
		canvas.keyPressed(-5);
		assertNotNull(canvas.player);
		assertNotSame(playing, canvas.player);
		Player started = canvas.player;
		// A second hide must close the player, not just drop the reference, so the emulator no
		// longer lists it.
		canvas.hideNotify();
		assertFalse(openPlayers().contains(started));
	}

	@Test
	public void loadResourceGivesBytesTextOrLines() throws Exception {
		byte[] sound = Files.readAllBytes(Paths.get("src/main/resources/Sound.mp3"));
		assertTrue(sound.length > 512);
		// Mode 2 returns raw bytes, mode 1 trimmed text, and mode 0 an array of lines.
		assertArrayEquals(sound, (byte[]) TrumpetCanvas.loadResource("/Sound.mp3", 2));
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/codepage.txt"))).trim(),
				TrumpetCanvas.loadResource("/codepage.txt", 1));
		assertArrayEquals(new String[] { "one", "two", "three" },
				(String[]) TrumpetCanvas.loadResource("/lines.txt", 0));
	}

}
