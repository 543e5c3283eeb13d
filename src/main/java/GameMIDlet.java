import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. The one game canvas is made on the first startApp and stays current.
 */
public final class GameMIDlet extends MIDlet {

	private CarGameCanvas canvas = null;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new CarGameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// 退出游戏
	public final void exitApp() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
