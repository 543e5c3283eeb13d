import javax.microedition.lcdui.Graphics;

/**
 * The title scene shown in STATE_GAME_START: the canvas's splash for 40 ticks, about two seconds,
 * then the main menu. A key skips the rest; the menu is still entered from update, on the game
 * thread.
 */
public final class MenuScene {

	private CarGameCanvas canvas;

	private int tickCount = 0;

	public MenuScene(CarGameCanvas canvas) {
		this.canvas = canvas;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
		g.drawImage(this.canvas.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void update() {
		if (++this.tickCount >= 40) {
			this.canvas.enterMenu();
		}
	}

	public void keyPressed(int keyCode) {
		this.tickCount = 40;
	}
}
