/*
 * Each test starts a new game process through the driver and walks one player-facing job from
 * start to finish: the title scene, main menu navigation, new game and continue, launching, items,
 * lives, level passes and saving, the in-game menu, sound, help, about, leaving and interruptions.
 * Keys go straight to the canvas, and its private fields are read or set by reflection. A change
 * that needs game ticks is waited for with awaitState or await. Where an assertion comes right
 * after a press, the key handler itself is expected to make the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** One test a job, each in a new game process. */
public class GameJobsTest extends GameDriver {

	@Test
	public void startShowsTheTitleSceneThenTheMainMenu() {
		start();
		assertEquals(CarGameCanvas.STATE_GAME_START, this.canvas.state);
		// With no key pressed, the title scene must last more than a second before the menu state
		// arrives.
		long begun = System.currentTimeMillis();
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
		assertTrue(System.currentTimeMillis() - begun > 1000);

		start();
		begun = System.currentTimeMillis();
		// A key sets the tick count to its limit, so the next update enters the menu in well under
		// a second.
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
		assertTrue(System.currentTimeMillis() - begun < 1000);

		// An interruption that read the title state just before the menu came brings it back.
		this.canvas.hideNotify();
		set("prevState", CarGameCanvas.STATE_GAME_START);
		press(STAR);
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
	}

	@Test
	public void mainMenuWrapsPastTheHiddenContinueItem() throws Exception {
		startAtMenu();
		// With no save, the continue item at index 0 is skipped, so the selection starts at 1. UP
		// wraps to the last item, 6, and DOWN wraps back to 1, again passing over 0.
		assertEquals(1, menu().selectedIndex);
		press(UP);
		assertEquals(6, menu().selectedIndex);
		press(DOWN);
		assertEquals(1, menu().selectedIndex);

		// saveLevel writes a record and reloads it, so UP from 1 now stops on the continue item.
		saveLevel(2);
		press(UP);
		assertEquals(0, menu().selectedIndex);
	}

	@Test
	public void newGameLoadsThenPlaysLevelOne() throws Exception {
		startAtMenu();
		press(FIRE);
		// FIRE switches to the loading state at once, and play begins only after later ticks.
		assertEquals(CarGameCanvas.STATE_INIT, this.canvas.state);
		awaitState(CarGameCanvas.STATE_GAMING);
		assertEquals(1, this.canvas.level);
		assertTrue((Boolean) get("awaitingLaunch"));
	}

	@Test
	public void newGameOverASaveAsksBeforeDeletingIt() throws Exception {
		startAtMenu();
		saveLevel(4);
		press(FIRE);
		// Over a save, a new game first asks before clearing it. SOFT_LEFT declines and stays in
		// the menu state.
		assertEquals(MenuCanvas.GUID_MODE_CLEAR_OPTION, screenMode());
		press(SOFT_LEFT);
		assertEquals(MenuCanvas.GUID_MODE_MENU_GAME, screenMode());
		assertEquals(CarGameCanvas.STATE_GAME_OVER_TO_MENU, this.canvas.state);

		press(FIRE);
		// SOFT_RIGHT confirms, so play starts at level 1 and no record store is left.
		press(SOFT_RIGHT);
		awaitState(CarGameCanvas.STATE_GAMING);
		assertEquals(1, this.canvas.level);
		assertFalse(CarGameCanvas.hasSave);
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void continuePlaysTheSavedLevel() throws Exception {
		continueAt(3);
		assertEquals(3, this.canvas.level);
		// Level 3 has 15 cells, 8 of them letter cars: only those must go for the level to end.
		assertEquals(15, get("carCount"));
		assertEquals(8, ((int[][]) get("levelInfo"))[2][0]);
	}

	@Test
	public void fireLaunchesTheBallIntoTheCarAbove() {
		startPlaying();
		// At level 1, cell 7 above the paddle holds code 11. Codes of 4 and below count as
		// destroyed.
		assertEquals(11, cars()[7][0]);
		launch();
		assertTrue(ints("velY")[0] < 0);
		await("the car above the paddle to blow up", () -> cars()[7][0] <= 4);
	}

	@Test
	public void aCaughtItemTakesEffect() {
		startPlaying();
		launch();
		parkBall();
		catchItem(3);
		assertEquals(get("paddleHalfFull"), get("paddleHalfW"));
	}

	@Test
	public void losingTheLastBallEndsTheGame() {
		startPlaying();
		launch();
		// Holding LEFT moves the paddle out of the ball's straight path, so the ball is lost and
		// the next ball rests on the paddle.
		press(LEFT);
		await("a life to be lost", () -> (Byte) get("lives") == 2);
		assertTrue((Boolean) get("awaitingLaunch"));

		set("lives", (byte) 0);
		launch();
		press(LEFT);
		awaitState(CarGameCanvas.STATE_GAME_OVER);
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
	}

	@Test
	public void passedLevelsAreSavedForContinue() throws Exception {
		startPlaying();
		for (int next = 2; next <= 3; next++) {
			// Each round leaves one car, passes the level, and checks that the store holds exactly
			// one record whose first byte is the new level.
			leaveOneCar();
			launch();
			await("the pass screen", () -> (Boolean) get("levelPassed"));
			press(FIRE);
			int level = next;
			await("level " + next, () -> this.canvas.level == level && !(Boolean) get("levelPassed"));
			RecordStore rs = RecordStore.openRecordStore(this.canvas.recordStoreName, false);
			assertEquals(1, rs.getNumRecords());
			assertEquals(next, rs.getRecord(1)[0]);
			rs.closeRecordStore();
		}
		// Resetting the field shows that continue uses the record. Item 3 of the in-game menu asks
		// before leaving, and SOFT_RIGHT confirms.
		this.canvas.level = 1;
		press(SOFT_LEFT);
		choose(3);
		press(SOFT_RIGHT);
		assertEquals(0, menu().selectedIndex);
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAMING);
		assertEquals(3, this.canvas.level);
	}

	@Test
	public void passingLevelTenLeadsBackToTheMenu() throws Exception {
		// After level 10, FIRE on the pass screen leads to the overall pass state and then the
		// menu, and the level stays at 10.
		continueAt(10);
		leaveOneCar();
		launch();
		await("the overall pass", () -> (Boolean) get("levelPassed"));
		press(FIRE);
		awaitState(CarGameCanvas.STATE_GAME_PASS);
		awaitState(CarGameCanvas.STATE_GAME_OVER_TO_MENU);
		assertEquals(10, this.canvas.level);
	}

	@Test
	public void inGameMenuResumesOrReturnsToTheMainMenu() {
		startPlaying();
		press(SOFT_LEFT);
		assertEquals(CarGameCanvas.STATE_GAME_OPTION, this.canvas.state);
		press(FIRE);
		assertEquals(CarGameCanvas.STATE_GAMING, this.canvas.state);

		press(SOFT_LEFT);
		// Item 3 asks first, and SOFT_RIGHT returns to the main menu.
		choose(3);
		assertEquals(MenuCanvas.GUID_MODE_EXIT_CANCEL, screenMode());
		press(SOFT_RIGHT);
		assertEquals(CarGameCanvas.STATE_GAME_OVER_TO_MENU, this.canvas.state);
		assertEquals(MenuCanvas.GUID_MODE_MENU_GAME, screenMode());
	}

	@Test
	public void soundScreenSwitchesTheMusic() {
		startPlaying();
		Player[] player = new Player[1];
		// The music counts as playing only once the player is started and its media time has moved
		// past 0.
		await("the music", () -> (player[0] = (Player) get("player")) != null
				&& player[0].getState() == Player.STARTED && player[0].getMediaTime() > 0);

		press(SOFT_LEFT);
		// Opening the in-game menu stops the player, which leaves it PREFETCHED.
		assertEquals(Player.PREFETCHED, player[0].getState());
		choose(1);
		assertEquals(MenuCanvas.GUID_MODE_SOUND, screenMode());
		// SOFT_LEFT turns the music off. Resuming play afterwards leaves the player stopped.
		press(SOFT_LEFT);
		assertFalse(this.canvas.musicEnabled);
		press(SOFT_RIGHT);
		assertEquals(MenuCanvas.GUID_MODE_MENU_GAME, screenMode());
		choose(0);
		assertEquals(CarGameCanvas.STATE_GAMING, this.canvas.state);
		assertEquals(Player.PREFETCHED, player[0].getState());
	}

	@Test
	public void helpScrollsToItsEndAndBack() {
		startAtMenu();
		choose(3);
		assertEquals(MenuCanvas.GUID_MODE_HELP, screenMode());
		// 25 presses each way are expected to leave the offset stopped at -540 at the end and at
		// 30 at the start.
		for (int i = 0; i < 25; i++) {
			press(DOWN);
		}
		assertEquals(-540, get(menu(), "scrollOffset"));
		for (int i = 0; i < 25; i++) {
			press(UP);
		}
		assertEquals(30, get(menu(), "scrollOffset"));
		press(SOFT_LEFT);
		assertEquals(MenuCanvas.GUID_MODE_MENU_GAME, screenMode());
	}

	@Test
	public void aboutOpensAndGoesBack() {
		startAtMenu();
		choose(4);
		assertEquals(MenuCanvas.GUID_MODE_ABOUT, screenMode());
		press(SOFT_LEFT);
		assertEquals(MenuCanvas.GUID_MODE_MENU_GAME, screenMode());
	}

	@Test
	public void moreGamesOpensTheChannelAndExits() {
		List<String> messages = new ArrayList<String>();
		// The listener collects the host's messages. The game exits at once on SOFT_RIGHT, and the
		// request is then waited for.
		Message.addListener((level, title, text, e) -> messages.add(text));
		startAtMenu();
		choose(5);
		assertEquals(MenuCanvas.GUID_MODE_DIALOG_TO_CHANNEL, screenMode());
		press(SOFT_RIGHT);
		assertTrue(gameExited());
		await("the platform request", () -> messages.toString()
				.contains("http://gamechannel.example/gamecms/go/jpgd"));
	}

	@Test
	public void exitEndsTheGameOnceConfirmed() {
		startAtMenu();
		choose(6);
		assertEquals(MenuCanvas.GUID_MODE_DIALOG, screenMode());
		// The first SOFT_RIGHT must not end the game; only the second does.
		press(SOFT_RIGHT);
		assertFalse(gameExited());
		press(SOFT_RIGHT);
		assertTrue(gameExited());
	}

	@Test
	public void anInterruptionPausesUntilStar() {
		startPlaying();
		this.canvas.hideNotify();
		assertEquals(CarGameCanvas.STATE_GAME_PAUSE, this.canvas.state);
		// While paused, FIRE is ignored and only STAR resumes play.
		press(FIRE);
		assertEquals(CarGameCanvas.STATE_GAME_PAUSE, this.canvas.state);
		press(STAR);
		assertEquals(CarGameCanvas.STATE_GAMING, this.canvas.state);
	}
}
