import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest {
	@Test
	public void careerContinuesAfterARestart() throws Exception {
		// The record stores are kept in files under a home of the test's own.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		final DCLoop first = Phone.start("file");
		// No record yet: the career menu offers only a new career.
		Phone.newCareer();
		Phone.play(true, true);
		Phone.waitFor(40);
		Phone.softkey("Menu");
		Phone.waitFor(7);
		// The sleep lets the game shut down before the same files are opened again.
		first.destroyApp(true);
		Thread.sleep(300);

		Phone.start("file");
		Phone.pick(0);
		Phone.waitFor(9);
		Phone.pick(0);
		// With a saved record the career entry leads to state 20 and the saved progress.
		Phone.waitFor(20);
		assertEquals("Green hills 2\nHealth: 2\nRetries: 0", ScreenView.body);
	}
}
