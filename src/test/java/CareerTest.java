/*
 * Plays a career through the emulated phone: a lost level counts a retry, then winning the group's
 * five levels unlocks ten levels and opens set 1, after which a further menu entry leads on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
	@Test
	public void lossCountsARetryAndAWonGroupOpensTheNextSet() throws Exception {
		final DCLoop loop = Phone.start("memory");
		Phone.newCareer();
		Phone.play(false, true);
		Phone.waitFor(40);
		assertEquals("Green hills 1\nHealth: 2\nRetries: 1", ScreenView.body);
		// The cheat wins the five levels of the group one after another.
		final int[] cheat = { 55, 56, 54, 51, 50, 56, 54, 52 };
		for (int level = 0; level < 5; level++) {
			Phone.softkey("Next");
			Phone.waitFor(36);
			assertEquals(level, DCLoop.levelIndex);
			// The cheat is typed once, on the first level; key 48 alone ends each later one.
			for (int i = 0; level == 0 && i < cheat.length; i++)
				Phone.key(cheat[i]);
			Phone.key(48);
			Phone.waitFor(level < 4 ? 40 : 39);
		}
		assertTrue(ScreenView.body, ScreenView.body.startsWith("Green hills done!"));
		assertEquals(10, loop.unlockedLevels);
		assertEquals(1, GameSettings.getFlag(16));
		assertEquals(1, Levels.openSet);
		Phone.softkey("OK");
		Phone.waitFor(7);
		Phone.pick(0);
		Phone.waitFor(9);
		Phone.pick(0);
		Phone.waitFor(10);
		Phone.pick(2);
		Thread.sleep(200);
		assertEquals(10, GameSettings.getMode());
		// Entry 1, locked before set 1 opened, now reaches state 13 with parameter 16 at 6.
		Phone.pick(1);
		Phone.waitFor(13);
		assertEquals(6, GameSettings.getIntParam(16));
	}
}
