import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * The screen manager: the state table, the screen open now, and the menus of the game (main
 * menu, career, stage set, players, language and pause).
 */
final class ScreenManager {
	/** Where each state leads: next (action 1) and back (action 2); 0 for nowhere. */
	private static final int[]	next		= new int[50];
	private static final int[]	back		= new int[50];
	/** Targets of the main menu's entries; 1 toggles the sound and -1 exits. */
	private static final int[]	mainTargets	= { 9, 26, 11, 22, 25, 1, 12, -1 };
	/** The game mode that the first three entries of the main menu store. */
	private static final int[]	modes		= { 3, 4, 8 };
	private static int			pendingState;
	private static int			pendingKind	= -1;
	private static int			pendingCount;
	private static Command[]	pendingCommands;
	/** Number of entries in the list shown now; 0 when no list is shown. */
	private static int			listSize;

	static {
		// Triples of state, next and back. For example, 9, 0, 7 gives state 9 no next and back to
		// 7. Zero means nowhere, as go() checks.
		final int[] links = { 9, 0, 7, 10, 0, 9, 11, 0, 7, 12, 0, 7, 13, 0, 10, 15, 36, 0, 16, 0, 7,
				17, 15, 0, 19, 36, 0, 22, 17, 7, 25, 0, 7, 26, 17, 7, 36, 21, 35 };
		for (int i = 0; i < links.length; i += 3) {
			next[links[i]] = links[i + 1];
			back[links[i]] = links[i + 2];
		}
	}

	/** Whether <code>state</code> is one of the menus built here. */
	static boolean isMenu(final int state) {
		return state == 7 || state == 9 || state == 10 || state == 11 || state == 12 || state == 35;
	}

	/** Sets the state that {@link #show()} goes to. */
	static void setNext(final int state) {
		pendingState = state;
	}

	/** Goes at once along the current state's link: 1 next, 2 back. */
	static void go(final int action) {
		final int target = (action == 1 ? next : back)[GameSettings.getMode()];
		if (target != 0) {
			setNext(target);
			show();
		}
	}

	/** Sets the link for <code>action</code> (1 next, 2 back) of the current state. */
	static void setLink(final int action, final int target) {
		(action == 1 ? next : back)[GameSettings.getMode()] = target;
	}

	/** Sets up the next screen: a list of <code>count</code> items (0), a text (1) or a box (2). */
	static void setScreen(final int kind, final int count, final Command[] commands) {
		pendingKind = kind;
		pendingCount = count;
		pendingCommands = commands;
	}

	/** Shows what was set up: the pending state, then the pending screen and its softkeys. */
	static void show() {
		if (pendingState != 0) {
			// The pending state is cleared before entering it. A state set while entering then
			// stays pending for the next show instead of being wiped.
			final int state = pendingState;
			pendingState = 0;
			enter(state);
		}
		if (pendingKind != -1) {
			// A box opens over the screen shown, which keeps its list.
			if (pendingKind != 2) {
				listSize = pendingKind == 0 ? pendingCount : 0;
				GameSettings.selectedIndex = 0;
			}
			pendingKind = -1;
			for (int i = 0; pendingCommands != null && i < pendingCommands.length; i++)
				Softkeys.add(pendingCommands[i], null);
		}
	}

	/** Enters <code>state</code>: its softkeys and screen are made anew, and its clock starts. */
	private static void enter(final int state) {
		GameMIDlet.canvas.removeCommands();
		ScreenView.shown = -1;
		listSize = 0;
		GameSettings.setMode(state);
		GameMIDlet.midlet.restartClock();
		GameMIDlet.midlet.loop.prepareScreen();
		if (isMenu(state))
			build(state);
	}

	/** Builds the list of the menu <code>state</code> and sets it up as the next screen. */
	private static void build(final int state) {
		final String[] labels;
		int title = 13;
		// Text 19 or 20 is shown depending on sound parameter 3.
		final int sound = GameSettings.getIntParam(3) == 0 ? 19 : 20;
		if (state == 7)
			labels = texts(new int[] { 14, 15, 16, 17, 18, sound, 21, 22 });
		else if (state == 9) {
			title = 14;
			// While flag 12 is 0 the menu has an extra first entry, which pick() sends to state
			// 20.
			labels = texts(GameSettings.getFlag(12) == 0 ? new int[] { 23, 24 } : new int[] { 24 });
		} else if (state == 10) {
			title = 25;
			labels = texts(new int[] { 135, 136, 137 });
		} else if (state == 11) {
			title = 26;
			labels = texts(new int[] { 27, 28, 29 });
		} else if (state == 12) {
			title = 21;
			labels = ResourceLoader.getLabels();
		} else {
			title = 30;
			labels = texts(new int[] { 31, sound, 12 });
		}
		ScreenView.openList(labels.length, null, ResourceLoader.getText(title), 1, 0, 0, -1, -1, null);
		for (int i = 0; i < labels.length; i++)
			ScreenView.setItem(i, null, labels[i], isLocked(state, i) ? 2 : 0);
		setScreen(0, labels.length, null);
	}

	private static String[] texts(final int[] ids) {
		final String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = ResourceLoader.getText(ids[i]);
		return texts;
	}

	/** Stage sets and player counts open one by one: flags 16 and 17 count those still locked. */
	private static boolean isLocked(final int state, final int index) {
		// With flag 16 at 2 only entry 0 is open; at 0 all three are open.
		if (state == 10)
			return index > 2 - GameSettings.getFlag(16);
		if (state == 11)
			return index > 2 - GameSettings.getFlag(17);
		return false;
	}

	/** Carries out the pick of entry <code>index</code> in the menu <code>state</code>. */
	private static void pick(final int state, final int index) {
		if (isLocked(state, index))
			return;
		int target;
		if (state == 7) {
			if (index < modes.length)
				GameSettings.setIntParam(15, modes[index]);
			target = mainTargets[index];
		} else if (state == 9)
			target = GameSettings.getFlag(12) == 0 && index == 0 ? 20 : 10;
		else if (state == 10) {
			// The stage set is stored as 5 + index, and the player count as 9 + index.
			GameSettings.setIntParam(16, 5 + index);
			target = 13;
		} else if (state == 11) {
			GameSettings.setIntParam(17, 9 + index);
			target = 26;
		} else if (state == 12) {
			ResourceLoader.loadLanguage(index);
			GameSettings.setIntParam(2, index);
			target = 7;
		} else
			target = index == 0 ? 19 : index == 1 ? 1 : 16;
		if (target == 1) {
			GameSettings.setIntParam(3, 1 - GameSettings.getIntParam(3));
			GameMIDlet.midlet.applySound();
			// The menu is rebuilt so that its sound label changes. show() resets the selection, so
			// it is put back afterwards.
			build(state);
			show();
			GameSettings.selectedIndex = index;
		} else if (target == -1) {
			// Exit ends the frame loop before the MIDlet reports itself destroyed.
			GameMIDlet.midlet.destroyApp(true);
			GameMIDlet.midlet.notifyDestroyed();
		} else {
			setNext(target);
			show();
		}
	}

	/** Keys for the open screen: a plain box closes, lists move and menus pick, texts scroll. */
	static void keyPressed(final int kc, final int ga) {
		if (ScreenView.boxOpen) {
			// Modal boxes ignore keys; only a plain box closes on any key.
			if (!DCLoop.modalA && !DCLoop.modalB) {
				ScreenView.closeBox();
				DCLoop.message = false;
			}
			return;
		}
		final int move = (kc == Canvas.KEY_NUM2 || ga == Canvas.UP) ? -1
				: (kc == Canvas.KEY_NUM8 || ga == Canvas.DOWN) ? 1 : 0;
		if (move != 0 && listSize > 0)
			GameSettings.selectedIndex = Math.max(0, Math.min(listSize - 1, GameSettings.selectedIndex + move));
		else if (move != 0)
			ScreenView.scroll(move);
		else if ((kc == Canvas.KEY_NUM5 || ga == Canvas.FIRE) && isMenu(GameSettings.getMode()))
			pick(GameSettings.getMode(), GameSettings.selectedIndex);
	}

	/** The open screen's frame: nothing on them moves by itself. */
	static void update(final int step, final int i) {}
}
