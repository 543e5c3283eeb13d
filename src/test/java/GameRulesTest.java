/*
 * Checks the rules that play rests on through the running game: hits per car code, fixed and
 * flipping cells, bounces, paddle limits, the twin paddle and the magnet. Most tests build a known
 * row with rowOfCars. They then aim ball 0 by writing its position and velocity arrays and wait
 * for the game thread to act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on, driven through the running game. */
public class GameRulesTest extends GameDriver {

	/**
	 * Level 5, which loads every kind of car used here, in play with its cars cleared and row 1
	 * (cells 5 to 9) holding the given codes.
	 */
	private int[][] rowOfCars(int... codes) throws Exception {
		continueAt(5);
		// The ball is launched before the board is rewritten, so the row is set while play is
		// running.
		launch();
		int[][] cars = cars();
		for (int i = 0; i < 25; i++) {
			cars[i][0] = i >= 5 && i < 10 ? codes[i - 5] : 0;
		}
		return cars;
	}

	private void hitUntil(int cell, int code) {
		int[][] cars = cars();
		shootAt(cell);
		// A wait for 4 also accepts any lower code, since all of them count as destroyed.
		await("cell " + cell + " to become " + code, () -> cars[cell][0] == code
				|| code == 4 && cars[cell][0] < 4);
	}

	@Test
	public void carsTakeOneTwoOrThreeHits() throws Exception {
		// Traced codes: 12 is destroyed by one hit, 35 goes to 23 and then is destroyed, and 43
		// goes to 40, then 28, then is destroyed. After a hit the ball moves down.
		rowOfCars(12, 35, 43, 0, 0);
		hitUntil(5, 4);
		assertTrue(ints("velY")[0] > 0);
		hitUntil(6, 23);
		hitUntil(6, 4);
		hitUntil(7, 40);
		hitUntil(7, 28);
		hitUntil(7, 4);
	}

	@Test
	public void fixedCellsStayAndFlippingCellsFlipOncePerPass() throws Exception {
		int[][] cars = rowOfCars(0, 0, 0, 6, 7);
		// Code 6 stays 6 as the ball passes upward. Code 7 becomes 8 going up and returns to 7
		// coming back down.
		shootAt(8);
		await("the ball to pass the fixed cell", () -> ints("ballY")[0] < 40);
		assertEquals(6, cars[8][0]);
		assertTrue(ints("velY")[0] < 0);

		shootAt(9);
		await("the ball to pass the flipping cell", () -> ints("ballY")[0] < 40);
		assertEquals(8, cars[9][0]);
		await("the ball to come back through it", () -> ints("ballY")[0] > 70);
		assertEquals(7, cars[9][0]);
	}

	@Test
	public void ballBouncesOffWallsAndCarSides() throws Exception {
		rowOfCars(0, 0, 12, 0, 0);
		int[] x = ints("ballX"), y = ints("ballY"), vx = ints("velX"), vy = ints("velY");
		vy[0] = 0;
		vx[0] = -10;
		x[0] = 25;
		y[0] = 150;
		await("the left wall", () -> vx[0] > 0);
		assertTrue(x[0] >= 18);
		vx[0] = 10;
		x[0] = 205;
		await("the right wall", () -> vx[0] < 0);
		assertTrue(x[0] <= 212);
		vx[0] = 0;
		vy[0] = -10;
		y[0] = 30;
		await("the top wall", () -> vy[0] > 0);
		assertTrue(y[0] >= 23);

		// Moving right and slightly up into cell 7 from its left side flips only the horizontal
		// speed.
		vy[0] = -1;
		vx[0] = 6;
		x[0] = 80;
		y[0] = 50;
		await("the car's left side", () -> vx[0] < 0);
		assertEquals(-1, vy[0]);
	}

	@Test
	public void paddleStopsEighteenPixelsFromEitherWall() {
		startPlaying();
		int[] paddleX = ints("paddleX");
		press(LEFT);
		// With a starting half width of 30, the paddle centre stops at 48 on the left and at 192
		// on the right.
		await("the left wall", () -> paddleX[0] == 18 + 30);
		release(LEFT);
		press(RIGHT);
		await("the right wall", () -> paddleX[0] == 240 - 18 - 30);
		release(RIGHT);
	}

	@Test
	public void twinPaddleIsBuiltInwardsNearTheRightWall() {
		startPlaying();
		launch();
		parkBall();
		int[] paddleX = ints("paddleX");
		press(RIGHT);
		await("the right wall", () -> paddleX[0] == 192);
		release(RIGHT);
		// Item 8 sets mode 4 and places the second paddle 95 to the right of the first. Near the
		// right wall, the first paddle is moved left so the pair stays inside.
		catchItem(8);
		assertEquals((byte) 4, get("mode"));
		assertEquals(192 - 95, paddleX[0]);
		assertEquals(192, paddleX[1]);
		press(LEFT);
		await("the pair at the left wall", () -> paddleX[0] == 48 && paddleX[1] == 48 + 95);
	}

	@Test
	public void magnetHoldsTheBallUntilFire() {
		startPlaying();
		launch();
		parkBall();
		catchItem(7);
		// With the magnet on, a ball moving down is held in state 1, and FIRE releases it into
		// state 2.
		ints("velY")[0] = 5;
		await("the magnet to hold the ball", () -> bytes("ballState")[0] == 1);
		press(FIRE);
		assertEquals(2, bytes("ballState")[0]);
	}
}
