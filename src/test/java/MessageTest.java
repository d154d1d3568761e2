import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest {
	@Test
	public void boxesOpenOverPlayAndCloseOnKeys() throws Exception {
		Phone.start("memory");
		Phone.quickGame();
		// The first-time hint: play waits under it, and any key closes it.
		Phone.play(false, false);
		assertTrue(DCLoop.message);
		// Play must not move under the hint: after 200 ms the distance is still 0.
		Thread.sleep(200);
		assertEquals(0, Play.distance);
		Phone.key(52);
		assertFalse(ScreenView.boxOpen);
		assertFalse(DCLoop.message);
		// The star found: a box that only 5 closes.
		Phone.play(true, false);
		assertTrue(DCLoop.modalB);
		final int position = Play.distance;
		// Key 52 leaves this box open and play where it was.
		Phone.key(52);
		Thread.sleep(200);
		assertTrue(ScreenView.boxOpen);
		assertEquals(position, Play.distance);
		// Phone.FIRE is key 5, the only one that closes this box.
		Phone.key(Phone.FIRE);
		assertFalse(ScreenView.boxOpen);
		assertFalse(DCLoop.modalB);
		assertEquals(36, GameSettings.getMode());
	}
}
