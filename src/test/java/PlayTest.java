/*
 * Plays levels in the emulated phone from one shared game: a single level won by jumping and then
 * lost, the first career level, a two-player round, pausing, and the cheat. Each test ends back in
 * state 7, the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends in the main menu. */
public class PlayTest {
	private static DCLoop loop;

	@BeforeClass
	public static void start() throws Exception {
		loop = Phone.start("memory");
	}

	@Test
	public void levelIsWonAndLostAndRetried() throws Exception {
		Phone.pick(1);
		Phone.waitFor(26);
		Phone.pick(0);
		Phone.play(true, true);
		// State 37 shows the level's result with the Retry and Quit softkeys.
		Phone.waitFor(37);
		// Three blocks jumped and the star picked up.
		assertEquals("Score: 550", ScreenView.body);
		Phone.softkey("Retry");
		Phone.play(false, true);
		Phone.waitFor(37);
		assertEquals("Level lost.", ScreenView.body);
		Phone.softkey("Quit");
		Phone.waitFor(7);
	}

	@Test
	public void careerMovesOnAfterAWin() throws Exception {
		Phone.newCareer();
		Phone.play(true, true);
		Phone.waitFor(40);
		assertEquals("Green hills 2\nHealth: 2\nRetries: 0", ScreenView.body);
		Phone.softkey("Next");
		Phone.waitFor(36);
		assertEquals(1, DCLoop.levelIndex);
		Phone.quit();
	}

	@Test
	public void twoPlayersTakeTurns() throws Exception {
		Phone.pick(2);
		Phone.waitFor(11);
		Phone.pick(0);
		Phone.waitFor(26);
		Phone.pick(0);
		Phone.play(true, true);
		// The second player's turn goes unjumped, so its counter must come out below 550.
		Phone.play(false, true);
		Phone.waitFor(38);
		assertEquals("Player 1 : 550\nPlayer 2 : " + DCLoop.counters[1] + "\n", ScreenView.body);
		assertTrue(DCLoop.counters[1] < 550);
		Phone.softkey("OK");
		Phone.waitFor(7);
	}

	@Test
	public void pauseKeepsThePlayWhereItWas() throws Exception {
		Phone.quickGame();
		while (Play.distance < 100)
			Phone.key(52);
		Phone.softkey("Menu");
		Phone.waitFor(35);
		final int position = Play.distance;
		// In the pause menu play must not move: the distance read before the sleep still holds
		// after it.
		Thread.sleep(300);
		assertEquals(position, Play.distance);
		Phone.pick(0);
		Phone.waitFor(36);
		Thread.sleep(300);
		// Once resumed, play moves on again, but by less than 200 in about 300 ms.
		assertTrue(Play.distance > position && Play.distance < position + 200);
		Phone.quit();
	}

	@Test
	public void cheatOpensAllLevelsAndWins() throws Exception {
		Phone.quickGame();
		final int[] keys = { 55, 56, 54, 51, 50, 56, 54, 52, 55, 48 };
		for (int i = 0; i < keys.length; i++)
			Phone.key(keys[i]);
		// The cheat unlocks 15 levels at once, where a new player starts with 5.
		assertEquals(15, loop.unlockedLevels);
		Phone.waitFor(37);
		assertTrue(loop.allowRetry);
		assertTrue(loop.score >= 2000);
		Phone.softkey("Quit");
		Phone.waitFor(7);
	}
}
