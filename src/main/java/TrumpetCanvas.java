/*
 * Shows a row of three numbered team images that the user scrolls with key codes -3 and -4, lights
 * the chosen one and plays a bundled MP3 on key -5. A thread started by the constructor repaints
 * without pause until stopFlag turns non-zero. paint picks the main screen, the info overlay or
 * the exit dialog from infoOpen and exitDialogOpen, which keyPressed toggles. The single Player is
 * shared by playSound, stopSound and a delayed timer task, all locking the canvas. pressCount
 * links presses to that delayed stop, and loadResource relies on the static instance the
 * constructor sets.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class TrumpetCanvas extends Canvas implements Runnable {

	/**
	 * Runs the repaint loop in run; started as the constructor's last step.
	 */
	public Thread thread;
	/**
	 * Assigned in the constructor before any resource loading, because loadResource calls getClass
	 * on it and would throw NullPointerException while it is still null.
	 */
	public static TrumpetCanvas instance;
	public boolean exitDialogOpen;
	public static Football midlet;
	public int tickCount;
	/**
	 * Volatile so the repaint thread sees a write made on another thread; any non-zero value ends
	 * the loop in run.
	 */
	public static volatile int stopFlag = 0;
	public Player player;
	public Image[] vuImages;
	public Image[] numberImages;
	public Image background;
	public Image exitIcon;
	public Image infoIcon;
	public Image menuBackground;
	public Image startButton;
	public Image cancelButton;
	public Image lightIcon;
	public Image lightShadow;
	/**
	 * Highlighted slot among the three visible images, kept in 0..2 by keyPressed.
	 */
	public int column;
	public boolean keyHeld;
	/**
	 * Set when a left or right press would push column past 0 or 2; the same press then shifts
	 * teamOffset and clears it again.
	 */
	public boolean atEdge;
	public int offsetA, offsetB;
	/**
	 * Static first visible line of the info text; keyPressed moves it freely and drawWrappedText
	 * clamps it before drawing.
	 */
	public static int scrollOffset = 0;
	public int pressCount;
	public boolean infoOpen;
	public String infoText;
	/**
	 * Fixed width in pixels assumed per character when drawWrappedText estimates line lengths.
	 */
	private int charWidth;
	public int textX;
	public int lineHeight;
	/**
	 * Always column + teamOffset, so it runs 0..11 and indexes the twelve vuImages.
	 */
	public int selectedIndex;
	public String unsupportedMessage;
	/**
	 * Index of the leftmost visible number image, wrapping within 0..9 so that teamOffset + 2
	 * stays inside the twelve numberImages.
	 */
	public int teamOffset;
	public int screenWidth;
	public int screenHeight;

	/**
	 * instance must be set before loadImages, whose loadCodepage step calls loadResource; the
	 * thread starts last so the first paint finds the images loaded.
	 */
	public TrumpetCanvas(Football m) {

		unsupportedMessage = "Game does not^support this^mode. Kindly^slide back^to resume.";

		teamOffset = 0;
		selectedIndex = 0;
		exitDialogOpen = false;
		pressCount = 1;
		infoOpen = false;
		infoText = "~Help^"
				+ "No more Breathlessness while cheering your favorite football team. Use this fun application to set the crowds blazing with rejoice.Simply pick your team color and press OK to blow the trumpet and make some noise!^"
				+ "~About ^"
				+ "Football Trumpet^v 1.1.1 ^"
				+ "JUNE 2010^"
				+ "Acme Mobile Co. ^"
				+ "(c) Acme Mobile Co. ^ 2010. ^"
				+ "All Rights Reserved. ^"
				+ "Developed by Team^Orchid.^"
				+ "support@^acmemobile.example^"
				+ "www.acmemobile^.example^ ^"
				+ "~CREDITS^~"
				+ "CEO^Ajay Verma^~"
				+ "COO^Rohan Das^~"
				+ "STUDIO HEAD^Kiran Rao^~"
				+ "PRODUCER^Dev Malhotra^~"
				+ "PROJECT MANAGER^Neil Fernandes ^~"
				+ "LEAD DEVELOPER^Arjun Sen^~"
				+ "ART LEAD^Milind Joshi^~"
				+ "ARTISTS^Sunil Patil^~"
				+ "GAME DESIGNER^Karan Mehta^~"
				+ "QA LEAD^Amit Kulkarni^~"
				+ "QUALITY^~ASSURANCE^Rahul Menon^~"
				+ "SOUND^Omkar Desai^~"
				+ "SPECIAL THANKS^Nikhil Kapoor^Pranav Jain";

		column = 0;

		offsetA = 8;
		// character width tables; built but not used
		int[] charWidths1 = new int[] {

		5 + offsetA, 3 + offsetA, 5 + offsetA, 9 + offsetA, 7 + offsetA,
				8 + offsetA, 7 + offsetA, 3 + offsetA, 0 + offsetA,
				4 + offsetA, 7 + offsetA, 7 + offsetA, 4 + offsetA,
				5 + offsetA,

				7 + offsetA, 7 + offsetA, 6 + offsetA, 4 + offsetA,
				6 + offsetA, 6 + offsetA, 7 + offsetA, 6 + offsetA,
				7 + offsetA, 6 + offsetA, 6 + offsetA, 7 + offsetA,
				3 + offsetA, 3 + offsetA, 6 + offsetA, 5 + offsetA,

				6 + offsetA, 6 + offsetA, 9 + offsetA, 7 + offsetA,
				6 + offsetA, 6 + offsetA, 7 + offsetA, 6 + offsetA,
				5 + offsetA, 8 + offsetA, 7 + offsetA, 2 + offsetA,
				5 + offsetA, 6 + offsetA,

				4 + offsetA, 9 + offsetA, 7 + offsetA, 9 + offsetA,
				6 + offsetA, 9 + offsetA, 6 + offsetA, 6 + offsetA,
				7 + offsetA, 7 + offsetA, 7 + offsetA, 7 + offsetA,
				7 + offsetA, 7 + offsetA, 6 + offsetA,

				5 + offsetA, 7 + offsetA, 5 + offsetA, 7 + offsetA,
				4 + offsetA, 6 + offsetA, 7 + offsetA, 9 + offsetA,
				7 + offsetA, 6 + offsetA, 4 + offsetA, 7 + offsetA,
				9 + offsetA, 7 + offsetA, 6 + offsetA,

				7 + offsetA, 9 + offsetA, 7 + offsetA, 6 + offsetA,
				7 + offsetA, 3 + offsetA, 6 + offsetA, 7 + offsetA,
				4 + offsetA, 6 + offsetA };
		int[] charWidths2 = new int[] {

		5 + offsetA, 3 + offsetA, 5 + offsetA, 9 + offsetA, 7 + offsetA,
				8 + offsetA, offsetA, 3 + offsetA, 0 + offsetA,
				4 + offsetA, 7 + offsetA, 7 + offsetA, 4 + offsetA,
				5 + offsetA, offsetA,

				7 + offsetA, 6 + offsetA, 4 + offsetA, 6 + offsetA,
				6 + offsetA, 7 + offsetA, 6 + offsetA, 7 + offsetA,
				6 + offsetA, 6 + offsetA, 7 + offsetA, 3 + offsetA,
				3 + offsetA, 6 + offsetA, 5 + offsetA,

				6 + offsetA, 6 + offsetA, 9 + offsetA, 5 + offsetA,
				6 + offsetA, 5 + offsetA, 7 + offsetA, 3 + offsetA,
				3 + offsetA, 6 + offsetA, 7 + offsetA, offsetA,
				1 + offsetA, 5 + offsetA, 4 + offsetA,

				7 + offsetA, 7 + offsetA, 6 + offsetA, 6 + offsetA,
				9 + offsetA, 6 + offsetA, 3 + offsetA, 6 + offsetA,
				5 + offsetA, 7 + offsetA, 8 + offsetA, 7 + offsetA,
				4 + offsetA, 6 + offsetA, 5 + offsetA,

				7 + offsetA, 5 + offsetA, 7 + offsetA, 4 + offsetA,
				6 + offsetA, 7 + offsetA, 9 + offsetA, 7 + offsetA,
				6 + offsetA, 4 + offsetA, 7 + offsetA, 9 + offsetA,
				7 + offsetA, 6 + offsetA,

				7 + offsetA, 9 + offsetA, 7 + offsetA, 6 + offsetA,
				7 + offsetA, 3 + offsetA, 6 + offsetA, 7 + offsetA,
				4 + offsetA, 6 + offsetA };
		offsetB = 26;
		int[] charWidths3 = new int[] {

		5 + offsetB, 3 + offsetB, 5 + offsetB, 9 + offsetB, 7 + offsetB,
				8 + offsetB, 7 + offsetB, 3 + offsetB, 4 + offsetB,
				4 + offsetB, 7 + offsetB, 7 + offsetB, 4 + offsetB,
				5 + offsetB,

				3 + offsetB, 7 + offsetB, 8 + offsetB, 0 + offsetB,
				8 + offsetB, 6 + offsetB, 7 + offsetB, 8 + offsetB,
				8 + offsetB, 6 + offsetB, 8 + offsetB, 8 + offsetB,
				3 + offsetB, 3 + offsetB, 6 + offsetB, 5 + offsetB,

				6 + offsetB, 6 + offsetB, 9 + offsetB, 7 + offsetB,
				6 + offsetB, 6 + offsetB, 7 + offsetB, 6 + offsetB,
				5 + offsetB, 8 + offsetB, 7 + offsetB, 0 + offsetB,
				5 + offsetB, 6 + offsetB,

				6 + offsetB, 9 + offsetB, 7 + offsetB, 9 + offsetB,
				6 + offsetB, 9 + offsetB, 6 + offsetB, 6 + offsetB,
				7 + offsetB, 7 + offsetB, 7 + offsetB, 7 + offsetB,
				7 + offsetB, 7 + offsetB, 6 + offsetB,

				5 + offsetB, 7 + offsetB, 5 + offsetB, 7 + offsetB,
				4 + offsetB, 6 + offsetB, 7 + offsetB, 9 + offsetB,
				7 + offsetB, 6 + offsetB, 4 + offsetB, 7 + offsetB,
				9 + offsetB, 7 + offsetB, 6 + offsetB,

				7 + offsetB, 9 + offsetB, 7 + offsetB, 6 + offsetB,
				7 + offsetB, 3 + offsetB, 6 + offsetB, 7 + offsetB,
				4 + offsetB, 6 + offsetB };

		charWidth = 16;
		textX = 20;
		lineHeight = 25;
		// The main screen's coordinates are fixed for a 240-pixel width; paint replaces this value
		// with the real width every frame.
		screenWidth = 240;

		// Read before full-screen mode is set, so it may differ from the later height; paint reads
		// both again each frame.
		screenHeight = getHeight();

		setFullScreenMode(true);

		midlet = m;
		instance = this;
		loadImages();
		loadSound();
		loadBanners();
		thread = new Thread(this);
		thread.start();

	}

	/**
	 * A failure leaves player null, and playSound then tries to create it again.
	 */
	private final void loadSound() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/Sound.mp3"), "audio/mpeg");
		} catch (Exception e) {
		}
	}

	/**
	 * Locks the canvas like playSound and the timer task, so stop and close never overlap a start;
	 * after it player is null and the next play builds a new one.
	 */
	private final synchronized void stopSound() {
		try {
			if (player != null && player.getState() == Player.STARTED)
				player.stop();
			if (player != null)
				player.close();
			player = null;

		} catch (Exception e) {
		}
	}

	public final void showNotify() {
	}

	/**
	 * Adds one to pressCount so each select press counts toward the delayed stop in paint, and
	 * starts playback only when the player is not already started, so repeated presses don't
	 * restart the sound.
	 */
	private final synchronized void playSound(int count) {
		pressCount++;
		try {
			if (player == null)
				player = Manager.createPlayer(getClass().getResourceAsStream(
						"/Sound.mp3"), "audio/mpeg");
			if (player != null) {
				if ((player.getState()) != Player.STARTED) {
					player.realize();
					player.prefetch();
					player.start();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Each image loads only while its field is null, so calling again reuses what is loaded. All
	 * loads share one catch, so one missing file leaves that image and every later one null.
	 */
	private final void loadImages() {
		try {
			if (numberImages == null) {
				numberImages = new Image[12];
				for (int i = 0; i < 12; i++) {
					numberImages[i] = Image.createImage("/" + (i + 1) + ".png");
				}
			}
			if (vuImages == null) {
				vuImages = new Image[12];
				for (int i = 0; i < 12; i++) {
					vuImages[i] = Image.createImage("/vu" + (i + 1) + ".png");
				}
			}
			if (infoIcon == null)
				infoIcon = Image.createImage("/info.png");

			if (exitIcon == null)
				exitIcon = Image.createImage("/exit.png");

			if (menuBackground == null)
				menuBackground = Image.createImage("/BG1.png");
			if (background == null)
				background = Image.createImage("/BG.png");
			if (lightShadow == null)
				lightShadow = Image.createImage("/light1sh.png");
			if (startButton == null)
				startButton = Image.createImage("/Start.png");

			if (cancelButton == null)
				cancelButton = Image.createImage("/Cancel.png");
			if (lightIcon == null)
				lightIcon = Image.createImage("/light.png");

			loadCodepage();
		} catch (Exception e) {
			System.out.println("Exception at Load Images" + e);
		}
	}

	/**
	 * serviceRepaints waits until paint has finished, so each pass draws exactly one frame; an
	 * exception ends the thread for good.
	 */
	public final void run() {

		try {
			while (stopFlag == 0) {
				repaint();
				serviceRepaints();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * tickCount counts frames drawn on the main screen only.
	 */
	public final void paint(Graphics g) {
		if (!infoOpen && !exitDialogOpen)
			tickCount++;

		// Any width other than 240 shows the unsupported message instead of the game layout.
		if (getWidth() != 240) {
			screenWidth = getWidth();

			screenHeight = getHeight();

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());

			drawWrappedText(g, unsupportedMessage, getWidth() - 20, 150, 70, 17);
		} else {

			screenWidth = getWidth();

			screenHeight = getHeight();
			// Only screen 0 draws anything, and an int field starts at 0.
			switch (screen) {

			case 0:
				drawMainScreen(g);
				break;
			}
		}

		// pressCount starts at 1 and grows on left/right presses and on playSound. After three
		// increments it reaches 4, and playback is stopped 500 ms later.
		if (pressCount % 4 == 0) {
			scheduleStopSound();
			pressCount = 1;
		}
	}

	/**
	 * Anchor 20 is TOP | LEFT and 17 is TOP | HCENTER in Graphics.
	 */
	private final void drawMainScreen(Graphics g) {
		g.setColor(119, 156, 186);
		g.fillRect(0, 0, 360, 640);
		g.drawImage(this.background, 0, 0, 20);
		g.drawImage(exitIcon, 0, 0, 20);
		g.drawImage(infoIcon, 210, 0, 20);

		// keyPressed keeps selectedIndex - teamOffset equal to column, so diff is 0, 1 or 2. The
		// shadow x is then 20, 80 or 140, ten pixels left of number images drawn at 30, 90 and
		// 150.
		int diff = (selectedIndex - teamOffset);
		if (diff == 0) {
			g.drawImage(lightShadow, 20 + 80 * column, 258, 20);
		}
		if (diff == 1) {
			g.drawImage(lightShadow, 80 * column, 258, 20);
		}
		if (diff == 2) {
			g.drawImage(lightShadow, -20 + 80 * column, 258, 20);
		}
		// Draws images teamOffset .. teamOffset + 2; teamOffset 9 shows images 10 to 12.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				g.drawImage(numberImages[i + teamOffset], 30 + 80 * i, 270, 20);
			}
			if (i == 1) {
				g.drawImage(numberImages[i + teamOffset], 10 + 80 * i, 270, 20);
			}
			if (i == 2) {
				g.drawImage(numberImages[i + teamOffset], -10 + 80 * i, 270, 20);
			}
		}

		if (keyHeld)
			g.drawImage(lightIcon, (getWidth() >> 1) - (132 >> 2), 15, 20);

		g.drawImage(vuImages[selectedIndex], (getWidth() >> 1) - 23, 26, 20);

		// Overlays are drawn after the main screen so they cover it.
		if (infoOpen) {

			drawInfoScreen(g);

		} else if (exitDialogOpen) {
			drawExitDialog(g);
		}
	}

	/**
	 * In keyPressed, key -6 closes this dialog and schedules a stop, while key -7 calls destroyApp
	 * on the midlet.
	 */
	private final void drawExitDialog(Graphics g) {
		g.drawImage(menuBackground, 0, 0, 20);
		g.setColor(0);
		g.drawString("Do you want ", 110, 120, 17);
		g.drawString("to really Exit?", 110, 140, 17);
		g.drawImage(cancelButton, 5, 295, 20);
		g.drawImage(startButton, 200, 295, 20);

	}

	/**
	 * visibleLines 5 becomes 4 inside drawWrappedText, which then draws five lines at y 50, 75,
	 * 100, 125 and 150.
	 */
	private final void drawInfoScreen(Graphics g) {
		g.drawImage(menuBackground, 0, 0, 20);
		g.setColor(255);
		g.drawString("INFO ",
				(screenWidth / 2), 20, 17);
		drawWrappedText(g, infoText, screenWidth, 5, 40, 17);
		g.drawImage(startButton, 100, 250, 20);
	}

	/**
	 * Clearing keyHeld hides the light image on the next frame.
	 */
	public final void keyReleased(int keyCode) {
		keyHeld = false;

	}

	/**
	 * Example: column 0, teamOffset 0, key -3: column goes to -1, is clamped to 0 and sets atEdge,
	 * then teamOffset wraps to 9, so selectedIndex is 9.
	 */
	public final void keyPressed(int keyCode) {

		if (!infoOpen && !exitDialogOpen) {

			if (keyCode == -3) {

				pressCount++;
				keyHeld = true;
				column--;

				if (column < 0) {
					column = 0;
					atEdge = true;
				}
			}

			if (keyCode == -4) {
				pressCount++;

				keyHeld = true;
				column++;

				if (column > 2) {
					column = 2;
					atEdge = true;
				}
			}

			if (keyCode == -3 && atEdge) {
				keyHeld = true;

				atEdge = false;
				teamOffset--;

				if (teamOffset < 0) {
					teamOffset = 9;
				}
			}
			// Example: column 2, teamOffset 9, key -4: column clamps to 2, teamOffset wraps to 0,
			// selectedIndex becomes 2.
			if (keyCode == -4 && atEdge) {
				keyHeld = true;

				atEdge = false;
				teamOffset++;

				if (teamOffset > 9) {
					teamOffset = 0;
				}
			}

			selectedIndex = column + teamOffset;

			if (keyCode == -5) {
				playSound(0);
			}
		} else {
			if (infoOpen) {
				if (keyCode == -5) {
					infoOpen = false;
				}

				// Up and down only change scrollOffset; drawWrappedText keeps it inside the valid
				// range.
				if (keyCode == -2) {
					scrollOffset++;
				}

				if (keyCode == -1) {
					scrollOffset--;
				}
			} else if (this.exitDialogOpen) {

				if (keyCode == -6) {
					// Zeroing keyCode stops the check after this branch from reopening the dialog.
					keyCode = 0;
					exitDialogOpen = false;

					scheduleStopSound();
				} else if (keyCode == -7) {
					// Zeroing keyCode stops the check after this branch from opening the info
					// screen.
					keyCode = 0;
					exitDialogOpen = false;
					midlet.destroyApp(true);
				}
			}
		}

		// Reached with -6 only from the main screen, since the dialog branch zeroes it and the
		// info screen is excluded.
		if ((keyCode == -6) && !infoOpen) {
			keyCode = 0;
			exitDialogOpen = true;
		}

		// Opens the info screen from the main screen only and shows it from its first line.
		if ((keyCode == -7) && !exitDialogOpen && !infoOpen) {
			infoOpen = true;
			scrollOffset = 0;
		}
		repaint();
	}

	public final void pointerReleased(final int X, final int Y) {
		keyHeld = false;
		super.pointerReleased(X, Y);
	}

	// fileType 2 returns the raw bytes, 1 the trimmed text, anything else the lines
	public static final Object loadResource(final String path, int fileType) {
		// Reads in 512-byte blocks, at most 128, so at most 64 KB. Example: 1300 bytes gives
		// blocks of 512, 512 and 276; the short one ends the loop with index 3 and read 276, for a
		// length of 2 * 512 + 276. An exact 1024 bytes ends with an empty third block, read 0. The
		// path must exist: a null stream ends with index 0 and a negative array size.
		InputStream is = instance.getClass().getResourceAsStream(path);

		int read = 0;
		int index = 0;

		byte[][] blocks = new byte[128][];
		try {
			do {

				blocks[index] = new byte[512];

				// One read may return fewer bytes than asked for before the end, so the block is
				// filled until it is full or the stream ends; read is 0, not -1, at the end.
				int filled = 0, got;
				while (filled < 512 && (got = is.read(blocks[index], filled, 512 - filled)) > 0)
					filled += got;
				read = filled;

				index++;
				if (read < 512)
					throw new Exception("last cycle");
			} while (read > 0);
		} catch (Exception ex) {
		}
		try {
			is.close();
		} catch (Exception ex) {
		}

		byte[] content = new byte[(index - 1) * 512 + read];

		for (int i = 0; i < index - 1; i++) {
			System.arraycopy(blocks[i], 0, content, i * 512, 512);
		}

		System.arraycopy(blocks[index - 1], 0, content, (index - 1) * 512,
				read);

		if (fileType == 2)
			return content;
		else {

			// Decoded with the platform default encoding; trim removes leading and trailing
			// whitespace.
			String temp = new String(content).trim();

			if (fileType == 1) {
				return temp;
			} else {

				// One more line than newline characters; an empty text still gives a one-element
				// array whose entry stays null.
				int count = 1;
				int len = temp.length();

				for (int i = 0; i < len; i++)
					if (temp.charAt(i) == '\n')
						count++;

				String[] lines = new String[count];

				int cnt = 0;
				int pos = 0;
				while (temp.length() > 0) {
					pos = temp.indexOf("\n");
					if (pos >= 0) {

						// Trimming each line also strips a carriage return left before the
						// newline.
						lines[cnt] = temp.substring(0, pos).trim();
						temp = temp.substring(pos + 1);
					} else {

						lines[cnt] = temp.trim();
						temp = "";
					}
					cnt++;

				}
				return lines;
			}
		}
	}

	public static final void loadCodepage() {
		String codePageMapping = " ";
		codePageMapping += loadResource("/codepage.txt", 1);
	}

	/**
	 * One failing call skips the calls after it.
	 */
	public final void loadBanners() {
		try {
			BannerAds.addBanner("banner_1.png", 10000);
			BannerAds.loadBanner("banner_1.png");
			BannerAds.addBanner("banner_2.png", 10000);
			BannerAds.loadBanner("banner_2.png");

		} catch (Exception e) {
			System.out.println("error creating image" + e);
		}
	}

	private final void scheduleStopSound() {
		try {

			// Each call starts a new Timer, which its task cancels so that the Timer's thread ends.
			// After 500 ms it stops, closes and drops the player while holding the canvas, as
			// playSound and stopSound do, and catching Throwable also covers a player that is
			// already null.
			final Timer timer = new Timer();

			timer.schedule(new TimerTask() {

				public final void run() {
					timer.cancel();
					synchronized (TrumpetCanvas.this) {
						try {
							BannerAds.recordEvent(1, pressCount, 1);
							if (player.getState() == Player.STARTED) {
								player.stop();
							}
							player.close();
							player = null;

						} catch (Throwable e) {
						}
					}
				}
			}, 500);

		} catch (Exception e) {
		}
	}

	/**
	 * '^' forces a line break, and a line starting with '~' is drawn centred in color 255 with the
	 * '~' removed. visibleLines is decremented first. Example: 5 becomes 4, and the loop draws
	 * lines scrollOffset to scrollOffset + 4.
	 */
	public final void drawWrappedText(final Graphics g, String text,
			final int lineWidth, int visibleLines, final int drawY, final int align) {

		lineHeight = 25;
		visibleLines--;
		int wrapWidth = lineWidth + 60;
		int index = -1;
		char[] str = text.toCharArray();
		int len = text.length();
		// Word widths use 17 pixels per letter while the gap between words adds only charWidth.
		int cW = charWidth + 1;
		int textWidth = len * charWidth;
		int[] spaces = new int[textWidth / wrapWidth + 50];
		int[] lineWidths = new int[spaces.length - 1];
		spaces[0] = -1;
		int wordWidth = 0;

		for (int i = 0; i < len; i++) {
			if (str[i] != ' ' && str[i] != '^')
				wordWidth += cW;
			if (i == len - 1 || str[i] == ' ' || str[i] == '^') {

				// A word joins the current line if that line is still empty or the word still fits
				// within lineWidth + 60 with 8 pixels to spare; the gap before it is charWidth wide.
				if ((index != -1 && (lineWidths[index] == 0 || lineWidths[index] + wordWidth
						+ 8 <= wrapWidth)))
					lineWidths[index] += charWidth;
				else
					index++;

				lineWidths[index] += wordWidth;
				spaces[index + 1] = (i == len - 1) ? (i + 1) : (i);
				wordWidth = 0;

				// '^' ends its word's line and forces the next word onto a new line; the substring
				// is taken from text, and the '^' sits at the end boundary, so it is never drawn.
				if (str[i] == '^') {
					str[i] = ' ';
					index++;
				}

			}
		}

		StringBuffer line = new StringBuffer(0);
		if (scrollOffset < 0)
			scrollOffset = 0;

		// Clamps scrollOffset to 0 .. index - visibleLines, so the last page stays full and up/down
		// presses past either end have no lasting effect.
		if (index >= visibleLines) {
			if (scrollOffset >= (index - visibleLines))
				scrollOffset = (index - visibleLines);
		} else {
			scrollOffset = 0;
		}
		// Draws visibleLines + 1 rows after the decrement, skipping row numbers beyond index.
		for (int i = scrollOffset; i <= scrollOffset + visibleLines; i++) {
			if (align == -1)
				textX = 26;
			if (align == 17)
				textX = (screenWidth >> 1);

			if ((i < index + 1) && (i > -1)) {
				line.setLength(0);
				line.insert(0,
						text.substring(spaces[i] + 1, spaces[i + 1]));

				if (line.length() > 0) {
					// setColor(255) is pure blue in RGB, and the '~' line is always centred
					// whatever align is.
					if (line.charAt(0) == '~') {
						g.setColor(255);
						line.deleteCharAt(0);
						textX = (screenWidth >> 1);
					} else {
						g.setColor(0);

					}
				}
				g.drawString(line.toString(),
						textX, drawY + (i - scrollOffset)
								* lineHeight + 10,
						17);
			}
		}
		g.setColor(0xffffff);
		// The down arrow is drawn at y 220 and the up arrow ten pixels higher, each shown only
		// when more lines lie that way.
		drawScrollArrows(g, ((screenWidth >> 1)
				) - 5, 220,
				scrollOffset > 0, scrollOffset < index - visibleLines);

	}

	/**
	 * Picks the screen drawn by paint; only 0 is handled.
	 */
	public int screen;

	public final void drawScrollArrows(Graphics g, int drawX, int drawY,
			boolean canScrollUp, boolean canScrollDown) {
		g.setColor(0xffffff);

		// Resets the clip to the whole screen before drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (canScrollDown) {
			// down
			g.drawLine(drawX, drawY, // x, y
					drawX + 8 + 1, drawY);// to x2,y2
			g.drawLine(drawX + 1, drawY + 1, drawX + 1 + 7, drawY + 1);
			g.drawLine(drawX + 2, drawY + 2, drawX + 2 + 5, drawY + 2);
			g.drawLine(drawX + 3, drawY + 3, drawX + 3 + 3, drawY + 3);
			g.drawLine(drawX + 4, drawY + 4, drawX + 4 + 1, drawY + 4);
		}
		// The up arrow reuses the same rows in reverse order, ten pixels above.
		drawY -= 10;
		if (canScrollUp) {
			// up
			g
					.drawLine(drawX, drawY + 4, drawX + 8 + 1, drawY + 4);
			g.drawLine(drawX + 1, drawY + 3, drawX + 1 + 7, drawY + 3);
			g.drawLine(drawX + 2, drawY + 2, drawX + 2 + 5, drawY + 2);
			g.drawLine(drawX + 3, drawY + 1, drawX + 3 + 3, drawY + 1);
			g.drawLine(drawX + 4, drawY, drawX + 4 + 1, drawY);
		}

	}

	public final void hideNotify() {
		// Closing and dropping the player when the canvas is hidden makes the next play create a
		// new one.
		stopSound();
	}

}
