import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless mode and works it through its keys, as a player does. */
final class Phone {
	/**
	 * Key codes of the number keys: 53 is 5, 50 is 2, 56 is 8.
	 */
	static final int	FIRE	= 53;
	static final int	UP		= 50;
	static final int	DOWN	= 56;

	/** Starts the game on a record store kept in <code>rms</code> and skips the splash. */
	static DCLoop start(final String rms) throws InterruptedException {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "DCLoop" });
		final DCLoop loop = (DCLoop) GameMIDlet.midlet;
		// The softkeys are made once the splash is over; until then a key cuts it short.
		for (int i = 0; i < 100 && loop.leftCommand == null; i++) {
			// Locked on the loop so the splash state cannot change between the check and the key.
			synchronized (loop) {
				if (loop.panel != null && loop.leftCommand == null)
					key(FIRE);
			}
			Thread.sleep(100);
		}
		waitFor(7);
		return loop;
	}

	static void key(final int kc) {
		// Press and release together, as one tap.
		GameMIDlet.canvas.keyPressed(kc);
		GameMIDlet.canvas.keyReleased(kc);
	}

	static void command(final Command cmd) {
		GameMIDlet.canvas.commandAction(cmd, GameMIDlet.canvas);
	}

	/** Picks the softkey shown with <code>label</code>. */
	static void softkey(final String label) {
		for (int i = 0; i < GameMIDlet.canvas.commands.size(); i++) {
			final Command cmd = (Command) GameMIDlet.canvas.commands.elementAt(i);
			if (cmd.getLabel().equals(label)) {
				command(cmd);
				return;
			}
		}
		// The failure names the state, to show where the flow went.
		throw new AssertionError("no softkey " + label + " in state " + GameSettings.getMode());
	}

	/** Picks entry <code>index</code> of the list shown. */
	static void pick(final int index) {
		// At most 20 moves; the assert then fails if the entry was never reached.
		for (int i = 0; i < 20 && GameSettings.selectedIndex != index; i++)
			key(GameSettings.selectedIndex > index ? UP : DOWN);
		assertEquals("entry in state " + GameSettings.getMode(), index, GameSettings.selectedIndex);
		key(FIRE);
	}

	/** From the main menu, starts a new career in the first set, when there is none to continue. */
	static void newCareer() throws InterruptedException {
		pick(0);
		waitFor(9);
		pick(0);
		waitFor(10);
		pick(0);
		waitFor(13);
		softkey("OK");
	}

	/** From the main menu, starts a quick game. */
	static void quickGame() throws InterruptedException {
		pick(3);
		waitFor(22);
		softkey("Yes");
		waitFor(36);
	}

	/** From play, opens the pause menu and quits to the main menu. */
	static void quit() throws InterruptedException {
		softkey("Menu");
		waitFor(35);
		pick(2);
		waitFor(7);
	}

	/** Waits until the game is in <code>state</code>. */
	static void waitFor(final int state) throws InterruptedException {
		// 400 polls of 50 ms: about 20 seconds before the assert fails.
		for (int i = 0; i < 400 && GameSettings.getMode() != state; i++)
			Thread.sleep(50);
		assertEquals(state, GameSettings.getMode());
	}

	/**
	 * Plays until the level ends, jumping the obstacles when <code>jump</code> is set. A box that
	 * opens over play is closed when <code>close</code> is set; else play stops there.
	 */
	static void play(final boolean jump, final boolean close) throws InterruptedException {
		waitFor(36);
		int jumped = -1;
		// At most 6000 rounds, so a level that never ends cannot hang the test.
		for (int t = 0; t < 6000 && GameSettings.getMode() == 36; t++) {
			// Read under the same lock start() takes, so the check and the key see one state.
			synchronized (GameMIDlet.midlet) {
				if (ScreenView.boxOpen && !close)
					return;
				if (ScreenView.boxOpen)
					key(DCLoop.modalB ? FIRE : 49);
				// Only while panel.height is 0; each obstacle gets at most one jump, in order, 21
				// to 39 ahead.
				for (int i = 0; jump && ((DCLoop) GameMIDlet.midlet).panel.height == 0
						&& i < Levels.obstacles[DCLoop.levelIndex]; i++) {
					final int ahead = Scene.obstacles[i] - Play.distance;
					if (i > jumped && ahead > 20 && ahead < 40) {
						key(FIRE);
						jumped = i;
					}
				}
			}
			Thread.sleep(5);
		}
	}
}
