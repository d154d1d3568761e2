import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLeadsToTheMainMenu() throws Exception {
		final DCLoop loop = Phone.start("memory");
		// i() made the softkeys with their texts, and f() found no record: a new player's progress.
		assertNotNull(loop.leftCommand);
		assertEquals("Menu", loop.leftCommand.getLabel());
		assertEquals(5, loop.unlockedLevels);
		assertEquals(1, GameSettings.getFlag(12));
	}
}
