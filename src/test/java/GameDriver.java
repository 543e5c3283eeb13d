import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a phone would, and drives its canvas with
 * the large device's key codes.
 */
abstract class GameDriver {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4, STAR = 42;

	GameMIDlet midlet;

	CarGameCanvas canvas;

	/** A new game process: a fresh record store, then the canvas that GameMIDlet made current. */
	void start() {
		Object old = this.canvas;
		CarGameCanvas.hasSave = false;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "GameMIDlet" });
		await("the game canvas", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			Object current = m == null ? null : Display.getDisplay(m).getCurrent();
			if (current instanceof CarGameCanvas && current != old) {
				this.midlet = (GameMIDlet) m;
				this.canvas = (CarGameCanvas) current;
			}
			return this.canvas != old;
		});
	}

	/** Started, past the title scene, at the main menu. */
	void startAtMenu() {
		start();
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
	}

	/** Started and playing a new game at level 1, the ball resting on the paddle. */
	void startPlaying() {
		startAtMenu();
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAMING);
	}

	/** Started with a record holding level, continued from the main menu and playing it. */
	void continueAt(int level) throws Exception {
		startAtMenu();
		saveLevel(level);
		press(UP);
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAMING);
	}

	void press(int key) {
		this.canvas.keyPressed(key);
	}

	void release(int key) {
		this.canvas.keyReleased(key);
	}

	/** Moves the menu selection down to item and chooses it. */
	void choose(int item) {
		for (int i = 0; i < 8 && menu().selectedIndex != item; i++) {
			press(DOWN);
		}
		Assert.assertEquals(item, menu().selectedIndex);
		press(FIRE);
	}

	MenuCanvas menu() {
		return (MenuCanvas) get(this.canvas, "optionScene");
	}

	int screenMode() {
		return (Integer) get(menu(), "screenMode");
	}

	/** Writes the game's record as the game writes it, then lets the game read it. */
	void saveLevel(int level) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(this.canvas.recordStoreName, true);
		byte[] data = { (byte) level, 0, 0, 0, 0 };
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
		this.canvas.loadRecord();
	}

	boolean gameExited() {
		return MIDletBridge.getCurrentMIDlet() != this.midlet;
	}

	void awaitState(byte state) {
		await("state " + state, () -> this.canvas.state == state);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Object get(String name) {
		return get(this.canvas, name);
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			field(this.canvas, name).set(this.canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	int[] ints(String name) {
		return (int[]) get(name);
	}

	byte[] bytes(String name) {
		return (byte[]) get(name);
	}

	int[][] cars() {
		return (int[][]) get("cars");
	}

	/** Launches the resting ball straight up from the middle of the paddle. */
	void launch() {
		press(FIRE);
		Assert.assertFalse((Boolean) get("awaitingLaunch"));
	}

	/** Holds the ball still in the open field, clear of the cars and the paddle. */
	void parkBall() {
		ints("velX")[0] = 0;
		ints("velY")[0] = 0;
		ints("ballX")[0] = 120;
		ints("ballY")[0] = 200;
	}

	/** Drops item id just above paddle 0 and waits until the paddle catches it. */
	void catchItem(int id) {
		int[] item = ((int[][]) get("effects"))[0];
		item[1] = ints("paddleX")[0] - 10;
		item[2] = ints("paddleY")[0] - 30;
		item[0] = id;
		await("item " + id + " to be caught", () -> item[0] == 0);
	}

	/** Sends ball 0 straight up into cell from 30 px below it. */
	void shootAt(int cell) {
		ints("lastHitCar")[0] = -1;
		ints("velX")[0] = 0;
		ints("velY")[0] = -5;
		ints("ballX")[0] = cars()[cell][1] + 10;
		ints("ballY")[0] = cars()[cell][2] + 30;
	}

	/**
	 * Leaves one one-hit car, where the launched ball meets it first (the lowest letter in the
	 * middle column), and counts the other letter cars as destroyed.
	 */
	void leaveOneCar() {
		int[][] cars = cars();
		int count = (Integer) get("carCount");
		int keep = -1;
		for (int i = 2; i < count; i += 5) {
			if (cars[i][0] > 9) {
				keep = i;
			}
		}
		byte gone = 0;
		for (int i = 0; i < count; i++) {
			if (cars[i][0] > 9 && i != keep) {
				cars[i][0] = 0;
				gone++;
			}
		}
		cars[keep][0] = 11;
		set("carsDestroyed", gone);
	}
}
