/*
 * Creates the shared TrumpetCanvas only when none exists, shows it, and on destroy sets its static
 * stop flag before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Football extends MIDlet {

	public final void startApp() {
		if (TrumpetCanvas.instance == null)
			new TrumpetCanvas(this);
		Display.getDisplay(this).setCurrent(TrumpetCanvas.instance);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		TrumpetCanvas.stopFlag = 1;
		notifyDestroyed();
	}

}
