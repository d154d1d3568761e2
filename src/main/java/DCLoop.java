/*
 * Runs one J2ME game's lifecycle (init, two-phase splash, loading, show and hide), its per-frame
 * update and paint, and its key and command input, with each branch keyed on the mode number from
 * GameSettings.getMode(). update does real work only once 10 steps have built up, and most
 * branches record a wanted screen change in nextAction; changeScreen later performs it through
 * ScreenManager and clears it. prepareScreen sets softkeys, prompts and menus when a mode is
 * entered, and handleAction and commandAction turn confirms into fades, level entry or menu
 * changes. Progress goes to the "loopRMS" record through saveProgress and comes back through
 * loadProgress, which must read the fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static, so the prompt, levelIndex, lifeCount, stats, counters, unlockFlags
 * and the modal flags are shared by every instance and reachable from the package without an
 * instance.
 */
public class DCLoop extends GameMIDlet implements GameLoop {
	private static Prompt	prompt;
	/**
	 * Splash phase: -1 when no splash runs, 0 for the first image, 1 for the second. keyPressed
	 * handles keys normally only while this is -1.
	 */
	private	int			phase		= -1;
	/**
	 * Value of updateSplash's i argument at which the current splash phase ends.
	 */
	private int			phaseEnd	= -1;
	/**
	 * Set by any key during the splash. updateSplash consumes it to end only the current phase
	 * early.
	 */
	private boolean		phaseSkip;
	private Image		splashA;
	private Image		splashB;
	/**
	 * paintSplash draws only while this is set and then clears it, so a splash frame is painted
	 * once per update that asks for it.
	 */
	private boolean		needsRedraw;
	
	/**
	 * Pending screen change: 0 for none, 1 for ScreenManager.go(1), 2 for go(2). changeScreen
	 * consumes it and resets it to 0.
	 */
	int					nextAction	= 0;
	/**
	 * commandAction matches incoming commands to leftCommand and rightCommand by identity, so
	 * these must be the Command objects currently on screen.
	 */
	Command				leftCommand;
	Command				rightCommand;
	private Command		commandMenu;
	private Command		commandBack;
	private Command		commandQuit;
	private Command		commandNext;
	private Command		commandOk;
	private Command		commandRetry;
	/**
	 * Reused arrays handed to showMenu and ScreenManager. In pairCommands, slot 0 holds the right
	 * command and slot 1 the left.
	 */
	private final Command[] singleCommand = new Command[1];
	private final Command[] pairCommands  = new Command[2];
	private Image		menuImage;
	/**
	 * applySound derives this from int param 3: 0 means on.
	 */
	private boolean musicOn = true;
	
	/**
	 * Play mode, read from int param 15 in enterLevel. Modes 3, 4 and 8 decide what happens after
	 * a level in update's mode 18.
	 */
	int					mode;
	private Scene		scene;
	Play				panel;
	int					spinA;
	int					spinB;
	static int			cycleA;
	static int			cycleB;
	static int			scrollX;
	private boolean		initialized	= false;
	/**
	 * Reused substitution arrays for ResourceLoader.getText. Each text must be built before the
	 * same array is filled again.
	 */
	String[]			textArgs1	= new String[1];
	String[]			textArgs2	= new String[2];
	String[]			textArgs3	= new String[3];
	/**
	 * Number of open level slots. Slots at or past it are locked in the mode 26 list and refused
	 * by enterLevel. It is saved as a single byte.
	 */
	int					unlockedLevels = 5;
	int					stage;

	int					pendingIndex;
	int					selectedItem      = -1;
	boolean				hasSave;
	boolean				locked;
	boolean				flagC;
	boolean				allowRetry		= true;
	boolean				needsRefresh;
	/**
	 * Set when loading step 6 has run in mode 15. The loader then leaves once i passes 1000.
	 */
	boolean				endingPending;
	/**
	 * Same role as endingPending, for the mode 21 loader.
	 */
	boolean				bonusReady		  = true;
	boolean				rewardPending;

	/**
	 * Last i passed to update. drawBar turns it into progress over 1000, and prepareScreen zeroes
	 * it so the bar starts empty.
	 */
	int				elapsedMs;
	/**
	 * Selected level. levelIndex / 5 gives the level set, and levelIndex % 5 == 4 marks the last
	 * level of a set.
	 */
	static int			levelIndex;
	int					score;
	int					bonusA;
	int					resultRetries;
	int					bonusC;
	int					resultHealth;
	int					stepCount;
	int					stageOffset;
	static int			lifeCount;
	int					spareV;
	int					hp;
	int					speed;
	/**
	 * Four slots. showCounterMenu prints entries 0 to counterLimit inclusive, so counterLimit must
	 * not exceed 3.
	 */
	static int[]		counters = new int[4];
	static int[]		stats = new int[3];
	static boolean		modalA;
	static boolean		modalB;
	static boolean		message  = false;
	/**
	 * Bit n is set once the one-time message with cond n has been shown. It is saved with the
	 * progress.
	 */
	static int			unlockFlags;
	/**
	 * Set by initCounters from param 17: 9, 10 and 11 give 1, 2 and 3. Any other value keeps the
	 * previous limit.
	 */
	private static int	counterLimit;
	static int			counterIndex;
	private boolean		hasTrophy;
	private boolean		skipNext;
	/**
	 * Set when the cheat sequence completes. From then on saveProgress writes nothing, and keys
	 * mapped to actions 9 and 10 unlock levels and add score instead of feeding the sequence.
	 */
	boolean				gameOver;
	/** Position reached within the cheat sequence. */
	int					cheatIndex;
	/** Set once the upsell prompt has been accepted. */
	private boolean		upsellShown;

	/** Yes command of the prompt. */
	private Command		promptYes;
	/** No command of the prompt. */
	private Command		promptNo;

	/** Cheat sequence. */
	int[]				cheatCode		= new int[] {9, 3, 1, 6, 2, 3, 1, 0};

	private int		savedValue;
	/** The step index used for playing back animations. */
	int					stepIndex		= -1;
	/** Accumulated frame steps since the last update. */
	private int			stepAccum		= 0;
	/** Whether the GameCanvas needs to be repainted. */
	public boolean		needsPaint		= false;
	/** The fade step index. */
	int					fadeStep	= 0;
	/**
	 * drawBackground skips drawing in modes 18 and 19 while this is below 2. clearState and the
	 * end of the mode 21 loader set it to 0.
	 */
	int				idleTicks	= 0;

	/** The time of the last scroll animation. */
	private long		lastScrollTime	= 0;

	/** Creates the loop and sets up the prompt. */
	public DCLoop() {
		// The prompt is static, so each new loop replaces the one shared by all instances.
		prompt = new Prompt(this);
		prompt.image = ResourceLoader.getImage(-1);
		prompt.boxColour = -1;
		prompt.textColour = 0;
		prompt.margin = 20;
		prompt.padding = 10;
		upsellShown = false;
		GameSettings.setFlag(11, 0);
	}

	/**
	 * The initialized guard stops repeated calls from rebuilding panel and scene. Set 2 and the
	 * snow colours become the defaults until resetProgress or other code changes them.
	 */
	protected final void init() {
		if (!initialized) {
			GameSettings.setFlag(10, 1);
			GameSettings.setFlag(12, 1);
			GameSettings.setFlag(16, 2);
			GameSettings.setFlag(17, 2);
			panel = new Play(this);
			scene = new Scene(this);
			Levels.openSet = 2;
			new Background(Scene.snowColours);
			Scene.useSet(2);
			initialized = true;
		}
	}

	/**
	 * Music resumes with force, so while locked is set the sound is paused instead of played. Held
	 * flags are cleared so a key released while hidden does not keep the player moving.
	 */
	protected final void onShow() {
		if (musicOn)
			setSoundState(-1, -1, true);
		panel.leftHeld = false;
		panel.rightHeld = false;
	}

	/**
	 * During a transition, stepIndex is stepped back one so that update repeats the last loader
	 * step on return. The play modes 35 to 40 and the transitions only pause the panel, while
	 * every other mode schedules go(2).
	 */
	protected final void onHide() {
		int state = GameSettings.getMode();
		Sound.stop();
		if (isTransition(state) && stepIndex > -1)
			stepIndex--;
		if (state == 35 || state == 36 || state == 37
				|| state == 38 || state == 39 || isTransition(state)
				|| state == 40) {
			panel.pause();
			return;
		}
		nextAction = 2;
	}

	/** Reads back the progress that saveProgress() saved, or starts afresh when there is none. */
	protected final void loadProgress() {
		// A missing record resets the progress. An IOException part-way leaves the fields read so
		// far updated and the rest unchanged. readByte is signed, so a saved byte above 127 comes
		// back negative.
		final DataInputStream stream = GameSettings.openRecordInput("loopRMS");
		if (stream == null) {
			resetProgress();
			return;
		}
		try {
			unlockedLevels = stream.readByte();
			GameSettings.setFlag(16, stream.readInt());
			GameSettings.setFlag(17, stream.readInt());
			Levels.progress = stream.readByte();
			GameSettings.setFlag(12, stream.readByte());
			lifeCount = stream.readInt();
			hp = stream.readInt();
			speed = stream.readInt();
			stageOffset = stream.readInt();
			for (int i = 0; i < DCLoop.stats.length; i++)
				DCLoop.stats[i] = stream.readInt();
			stage = stream.readInt();
			unlockFlags = stream.readInt();
		} catch (final IOException e) {}
		GameSettings.closeRecordStreams();
	}

	/**
	 * Restores the progress data to its starting state.
	 */
	private final void resetProgress() {
		// Unlike init, which picks set 2, a fresh start uses set 0 with the hills colours and five
		// open slots.
		unlockedLevels = 5;
		stage = 0;
		unlockFlags = 0;
		Levels.progress = 0;
		GameSettings.setFlag(12, 1);
		GameSettings.setIntParam(9, 0);
		GameSettings.setFlag(16, 2);
		GameSettings.setFlag(17, 2);
		Levels.openSet = 0;
		Scene.useSet(0);
		Background.setColours(Scene.hillsColours);
	}

	/**
	 * Applies the colours of the level set <code>set</code> to the background.
	 * 
	 * @see #coloursFor(int)
	 */
	static final void applyColours(int set) {
		Background.setColours(coloursFor(set));
	}

	/**
	 * Gets the colours of the given level set: <code>set=1</code> for
	 * <code>Scene.desertColours</code>, <code>set=2</code> for <code>Scene.snowColours</code>,
	 * <code>Scene.hillsColours</code> otherwise.
	 * 
	 * @see Scene#hillsColours
	 * @see Scene#desertColours
	 */
	static final int[] coloursFor(int set) {
		// Any index other than 1 or 2, including negatives, falls back to Scene.hillsColours.
		if (set == 1)
			return Scene.desertColours;
		if (set == 2)
			return Scene.snowColours;
		return Scene.hillsColours;
	}

	/**
	 * Saves the user's progress, granted they aren't cheating.
	 */
	protected final void saveProgress() {
		// Writes in this order: unlockedLevels, flags 16 and 17, progress, flag 12, lifeCount, hp,
		// speed, stageOffset, stats, stage, unlockFlags. loadProgress reads the same order.
		if (gameOver)
			return;
		final DataOutputStream stream = GameSettings.openRecordOutput("loopRMS");
		if (stream == null)
			return;
		try {
			writeHeader(stream);
			writeBody(stream);
			stream.writeInt(stage);
			stream.writeInt(unlockFlags);
			GameSettings.closeRecordStreams();
		} catch (final IOException e) {}
	}
	
	/**
	 * Writes essential information to allow the user to continue the game.
	 */
	private final void writeHeader(final DataOutputStream stream) throws IOException {
		stream.writeByte(unlockedLevels);
		stream.writeInt(GameSettings.getFlag(16));
		stream.writeInt(GameSettings.getFlag(17));
	}

	private final void writeBody(final DataOutputStream stream) throws IOException {
		// Written as a single byte, so only the low 8 bits of Levels.progress survive.
		stream.writeByte(Levels.progress);
		// Flag 12 is also stored as a single byte.
		stream.writeByte(GameSettings.getFlag(12));
		stream.writeInt(lifeCount);
		stream.writeInt(hp);
		stream.writeInt(speed);
		stream.writeInt(stageOffset);

		for (int i = 0; i < DCLoop.stats.length; i++)
			stream.writeInt(DCLoop.stats[i]);
	}

	/**
	 * Resource ids for the phase 0 and phase 1 splash images.
	 */
	protected final void loadSplash() {
		splashA = ResourceLoader.getImage(-2147483643);
		splashB = ResourceLoader.getImage(-2147483641);
	}

	/**
	 * The splash images are dropped first, and a collection is requested after each heavy build.
	 * The commands made here are used by prepareScreen and the menus, so those fields stay null
	 * until loadGame has run.
	 */
	protected final void loadGame() {
		splashA = null;
		splashB = null;
		Levels.build();
		System.gc();
		scene.prepare(Levels.openSet);
		System.gc();
		commandMenu = new Command(ResourceLoader.getText(8), Command.BACK, 1);
		commandBack = new Command(ResourceLoader.getText(9), Command.BACK, 1);
		commandQuit = new Command(ResourceLoader.getText(12), Command.BACK, 1);
		commandNext = new Command(ResourceLoader.getText(59), Command.OK, 1);
		commandOk = new Command(ResourceLoader.getText(7), Command.OK, 1);
		commandRetry = new Command(ResourceLoader.getText(11), Command.OK, 1);
		
		Sound.load(-1);
		Sound.load(-2147483610);
		Sound.load(-1);
		Sound.load(-1);
		
		// Param 3 equal to 0 is the value applySound treats as music on, so the music starts here
		// without force.
		if (GameSettings.getIntParam(3) == 0) {
			setSoundState(-1, -1, false);
		}
	}

	/**
	 * Steps the splash through phase -1 to 0 (2000 after the first call), then 1 (5000 more), then
	 * back to -1 with a false result. For example, a first call with i=100 ends phase 0 at 2100,
	 * and i=2101 moves to phase 1 ending at 7101. phaseSkip is cleared inside each block, so one
	 * key skips only one phase.
	 */
	protected final boolean updateSplash(final int step, final int i) {
		boolean running = true;
		if (phase == -1) {
			phaseEnd = i + 2000;
			phase = 0;
			needsRedraw = true;
		}
		if (phase == 0) {
			if (phaseEnd < i || phaseSkip) {
				phaseEnd = i + 5000;
				phase = 1;
				phaseSkip = false;
			}
			needsRedraw = true;
		}
		if (phase == 1) {
			if (phaseEnd < i || phaseSkip) {
				phase = -1;
				running = false;
				phaseSkip = false;
			}
			needsRedraw = true;
		}
		return running;
	}

	/**
	 * Each phase fills the screen and centres its image on it. A missing image leaves only the
	 * fill.
	 */
	protected final void paintSplash(final Graphics g) {
		if (needsRedraw) {
			if (phase == 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (splashA != null)
					g.drawImage(this.splashA, screenWidth >> 1, screenHeight >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
			} else if (phase == 1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(3355477);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (splashB != null)
					g.drawImage(this.splashB, screenWidth >> 1, screenHeight >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
			}
			needsRedraw = false;
		}
	}

	/** Update the frame. */
	public final void update(final int step, final int i) {
		// Leftover steps are dropped. For example, steps of 4, 4 and 4 run the frame on the third
		// call with 12, and the extra 2 is lost. needsPaint lets paint draw once per processed
		// frame.
		this.stepAccum += step;
		if (this.stepAccum < 10)
			return;
		this.stepAccum = 0;
		needsPaint = true;
		elapsedMs = i;
		final int state = GameSettings.getMode();
		// Modes 8 and 17 do nothing more, and menu modes go to ScreenManager. Modes 15 and 21 are
		// staged loaders that do one step per processed frame. Any mode not listed falls through
		// to panel.update.
		switch (state) {
			case 8:
			case 17:
				return;
			case 13:
			case 14:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 35:
			case 37:
			case 38:
			case 39:
			case 40:
				ScreenManager.update(step, i);
				return;
			// Loader order: -1 starts the level, 0 clears state and starts the panel unless param
			// 13 was 1 (that value is consumed), 1 to 5 build the scene parts, and 6 releases
			// resources and marks the ending.
			case 15:
				if (stepIndex == -1) {
					endingPending = false;
					scene.startLevel(Levels.openSet);
					stepIndex++;
				} else if (stepIndex >= 1 && stepIndex < 6) {
					scene.build(stepIndex - 1, levelIndex / 5);
					stepIndex++;
				} else if (stepIndex == 0) {
					stepIndex++;
					if (GameSettings.getIntParam(13) == 1)
						GameSettings.setIntParam(13, 0);
					else {
						clearState();
						// In mode 3, flag 12 equal to 0 resumes at stageOffset with a zero score.
						// Any other value starts the stage run afresh.
						if (mode == 3) {
							if (GameSettings.getFlag(12) == 0) {
								levelIndex = stageOffset;
								score = 0;
							} else {
								stageOffset = 0;
								lifeCount = 0;
							}
						}
						panel.start();
					}
				} else if (stepIndex == 6) {
					stepIndex++;
					endingPending = true;
					ResourceLoader.release();
				}
				// i is also what drawBar shows as progress over 1000, so the loader never leaves
				// before the bar could be full.
				if (endingPending && i > 1000) {
					stepIndex = -1;
					endingPending = false;
					nextAction = 1;
				}
				return;
			case 16:
				nextAction = 2;
				return;
			// After a level, mode 8 replays it through finishScreen(15) until counterIndex reaches
			// counterLimit, then shows the counters. For example, a limit of 2 gives three runs.
			case 18:
				if (mode == 8) {
					if (counterLimit > counterIndex) {
						counterIndex++;
						needsRefresh = false;
						finishScreen(15);
						return;
					}
					GameSettings.setFlag(10, 1);
					showCounterMenu();
					return;
				}
				if (mode == 4) {
					showScoreMenu();
					return;
				}
				if (mode == 3) {
					// At a stage start (stageOffset a multiple of 5), a refresh is needed exactly
					// when retry is not allowed.
					if (stageOffset % 5 == 0)
						needsRefresh = !allowRetry;
					showResultMenu();
					return;
				}
				GameSettings.setFlag(10, 1);
				return;
			case 19:
				nextAction = 1;
				break;
			// Result loader: -1 calls startResult, 0 to 5 call scene.prepare six times, and 6
			// releases resources. After i passes 1000 it moves to mode 18.
			case 21:
				if (stepIndex == -1) {
					scene.startResult(levelIndex / 5);
					stepIndex++;
				} else if (stepIndex >= 0 && stepIndex < 6) {
					scene.prepare(Levels.openSet);
					stepIndex++;
				} else if (stepIndex == 6) {
					stepIndex++;
					bonusReady = true;
					ResourceLoader.release();
				}
				if (bonusReady && i > 1000) {
					stepIndex = -1;
					bonusReady = false;
					idleTicks = 0;
					finishScreen(18);
				}
				return;
			default:
				break;
		}
		// The panel is not updated while a modal box is open. A true result from panel.update
		// schedules go(1).
		if (!DCLoop.modalA && !DCLoop.modalB && panel.update(step, i))
			nextAction = 1;
	}

	/**
	 * Sound.setEnabled runs on every call. Music starts only when switching from off to on and
	 * stops only when switching from on to off.
	 */
	protected final void applySound() {
		final boolean wasOn = musicOn;
		if (GameSettings.getIntParam(3) == 0)
			musicOn = true;
		else
			musicOn = false;
		Sound.setEnabled(musicOn);
		if (!wasOn && musicOn)
			setSoundState(-1, -1, false);
		else if (wasOn && !musicOn)
			Sound.stop();
	}

	/** Prepares the screen for the current state. */
	public final void prepareScreen() {
		// When a box was open and param 10 or 12 is 1, it is reopened with its saved geometry and
		// text so it survives the screen change. By default the menu softkey is added, and each
		// case removes or replaces it.
		if ((GameSettings.getIntParam(10) == 1 || GameSettings.getIntParam(12) == 1) && ScreenView.boxOpen) {
			ScreenView.openBox(ScreenView.boxX, ScreenView.boxY, ScreenView.boxWidth, ScreenView.boxHeight,
					ScreenView.boxStyleA, ScreenView.boxStyleB, ScreenView.boxObject);
			ScreenView.setText(ScreenView.body);
		}
		nextAction = 0;
		leftCommand = commandMenu;
		Softkeys.add(leftCommand, menuImage);
		elapsedMs = 0;
		final int state = GameSettings.getMode();
		switch (state) {
			case 0:
				break;
			case 8:
				break;
			case 13:
				// Param 16 values 5 and 6 give id 0 and 1, and any other value gives 2. For
				// example, 6 gives stageOffset 5, title 136 and text 47.
				resetStageStats();
				int stage = GameSettings.getIntParam(16);
				int id = (stage == 5) ? 0 : (stage == 6) ? 1 : 2;
				stageOffset = id * 5;
				Softkeys.remove(leftCommand);
				rightCommand = commandOk;
				leftCommand = commandBack;
				pairCommands[0] = rightCommand;
				pairCommands[1] = leftCommand;
				showMenu(135 + id, pairCommands, ResourceLoader.getText(46 + id), -1);
				break;
			case 15:
				Softkeys.remove(leftCommand);
				// Clearing flag 12 in mode 3 sends update's load step 0 into the
				// resume-at-stageOffset branch.
				if (mode == 3)
					GameSettings.setFlag(12, 0);
				GameSettings.setFlag(10, 0);
				break;
			case 16:
				Softkeys.remove(leftCommand);
				saveProgress();
				break;
			case 21:
				Softkeys.remove(leftCommand);
				// Flag 12 is set before saving, so the record stores it when the last level of a
				// set is finished with retry allowed in mode 3.
				if (levelIndex % 5 == 4 && allowRetry && mode == 3)
					GameSettings.setFlag(12, 1);
				saveProgress();
				break;
			case 25:
				// The upsell screen is shown only until it has been accepted once. After that the
				// mode is left at once.
				if (!upsellShown) {
					ScreenManager.setNext(7);
					ScreenManager.show();
				} else
					nextAction = 2;
				prompt.url = "http://moregames.vendor.example/?cl=wml&aid=75&clk=6650RollPreload&car=3&lng=us";
				prompt.requestUrl(true);
				break;
			case 23:
				// Without allowRetry the mode skips straight to screen 7. Otherwise new yes/no
				// commands are made, and commandAction compares against these exact objects.
				if (!allowRetry) {
					ScreenManager.setNext(7);
					ScreenManager.show();
					break;
				}
				Sound.stop();
				promptYes = new Command(ResourceLoader.getText(160), Command.OK, 0);
				promptNo = new Command(ResourceLoader.getText(162), Command.BACK, 0);
				prompt.setFirst(promptYes);
				prompt.setSecond(promptNo);
				prompt.setText(ResourceLoader.getText(159));
				prompt.open();
				break;
			case 22:
				Sound.stop();
				promptYes = new Command(ResourceLoader.getText(161), Command.OK, 0);
				promptNo = new Command(ResourceLoader.getText(162), Command.BACK, 0);
				prompt.setFirst(promptYes);
				prompt.setSecond(promptNo);
				prompt.setText(ResourceLoader.getText(158));
				prompt.open();
				break;
			case 24:
				nextAction = 2;
				break;
			case 17:
				nextAction = 1;
				break;
			// Modes 18 and 19 both restore the current set's colours and scene set and resume
			// music.
			case 18:
				Softkeys.remove(leftCommand);
				Background.clear();
				int levelSet = Levels.openSet;
				applyColours(levelSet);
				Scene.useSet(levelSet);
				if (musicOn)
					setSoundState(-1, -1, true);
				break;
			case 19:
				Softkeys.remove(leftCommand);
				Background.clear();
				int level = Levels.openSet;
				applyColours(level);
				Scene.useSet(level);
				if (musicOn)
					setSoundState(-1, -1, true);
				break;
			case 20:
				Softkeys.remove(leftCommand);
				rightCommand = commandOk;
				leftCommand = commandBack;
				pairCommands[0] = rightCommand;
				pairCommands[1] = leftCommand;
				// Text 68 takes the stage name, hp and lifeCount in that order.
				textArgs3[0] = ResourceLoader.getText(90 + stageOffset);
				textArgs3[1] = String.valueOf(hp);
				textArgs3[2] = String.valueOf(lifeCount);
				showMenu(45, pairCommands, ResourceLoader.getText(68, textArgs3), -1);
				break;
			case 40:
			case 39:
			case 37:
			case 38:
				break;
			case 36:
				// The set comes from the level. For example, levelIndex 7 gives set 1. A set
				// outside 0 to 2 keeps tune 0.
				int set = levelIndex / 5;
				int tune = 0;
				if (set == 0)
					tune = -2147483610;
				else if (set == 1)
					tune = -1;
				else if (set == 2)
					tune = -1;
				applyColours(set);
				Scene.useSet(set);
				if (musicOn)
					setSoundState(tune, -1, false);
				break;
			case 26:
				Softkeys.remove(leftCommand);
				rightCommand = commandOk;
				leftCommand = commandBack;
				pairCommands[0] = rightCommand;
				pairCommands[1] = leftCommand;
				// The list has 15 slots. After the loop slot is 15, and that count is passed to
				// setScreen.
				ScreenView.openList(15, null, ResourceLoader.getText(43), 1, 0, 0, -1, -1, null);
				int slot = 0;
				for (slot = 0; slot < 15; slot++) {
					/* lock levels that aren't available */
					int lockCode = 0;
					// Lock code 2 marks a slot at or past unlockedLevels. enterLevel refuses those
					// slots anyway.
					if (slot >= unlockedLevels)
						lockCode = 2;
					ScreenView.setItem(slot, null, ResourceLoader.getText(90 + slot), lockCode);
				}
				ScreenManager.setScreen(0, slot, pairCommands);
		}
	}

	/** Initialize the counters. */
	private final void initCounters() {
		// Counters are zeroed and counterIndex restarts. Only param 17 values 9 to 11 change
		// counterLimit.
		for (int i = 0; i < counters.length; i++)
			counters[i] = 0;
		final int index = GameSettings.getIntParam(17);
		counterIndex = 0;
		if (index == 9)
			counterLimit = 1;
		else if (index == 10)
			counterLimit = 2;
		else if (index == 11)
			counterLimit = 3;
	}

	private final void resetCounter() {
		counterIndex = 0;
	}

	/** Carries out the pending screen change. */
	public final void changeScreen() {
		// Values other than 1 and 2 do nothing. The reset to 0 makes each request run only once.
		switch (nextAction) {
			case 1: {
				Softkeys.remove(leftCommand);
				ScreenManager.go(1);
				break;
			}
			case 2: {
				Softkeys.remove(leftCommand);
				ScreenManager.go(2);
				break;
			}
		}
		this.nextAction = 0;
	}

	/** Paints when a new frame is pending. */
	public final void paint(final Graphics g, boolean flag) {
		// Paints between two processed updates draw nothing, because only update sets needsPaint.
		if (!needsPaint)
			return;
		needsPaint = false;
		draw(g, flag);
	}

	/**
	 * Menu modes draw the moving background under ScreenView. The loaders draw black plus the bar
	 * once stepIndex has left -1. The font set at the end applies to whatever is drawn next.
	 */
	public final void draw(final Graphics g, final boolean flag) {
		final int id = GameSettings.getMode();
		switch (id) {
			case 13:
			case 14:
			case 37:
			case 38:
			case 39:
			case 40:
			case 26:
			case 48:
			case 20:
				drawBackground(g);
				ScreenView.scroll(0);
				ScreenView.draw(g);
				break;
			case 15:
			case 21:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (stepIndex != -1) {
					drawBar(g);
				}
				break;
			case 17:
				drawFade(g, true);
				break;
			case 22:
				prompt.draw(g);
				break;
			case 23:
				if (allowRetry)
					prompt.draw(g);
				break;
			case 36:
				scene.drawPlay(g, flag);
		}
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	}

	/** Draws the stripe transition; when <code>color</code> is set it ends after 28 steps. */
	final void drawFade(final Graphics g, boolean color) {
		g.setColor(0);
		final int height = screenHeight / 10;
		// The stripe thickness grows linearly from 0 to one full band (screenHeight / 10) over 28
		// steps; with screenHeight = 320 the band is 32 and step 14 draws 16-pixel stripes.
		final int len = fadeStep * height / 28;
		// Eleven stripes sit centred on the band edges i * height, so at full thickness they
		// overlap into one fill from the top edge to the bottom edge.
		for (int i = 0; i < 11; i++)
			g.fillRect(0, i * height - len / 2, screenWidth, len);
		fadeStep++;
		// Only the color variant ends and schedules go(1). Otherwise fadeStep keeps growing.
		if (color && fadeStep >= 28) {
			fadeStep = 0;
			ScreenView.closeBox();
			nextAction = 1;
		}
	}

	/** Handles the confirm action for the current state. */
	private final void handleAction(final int id, final boolean flag) {
		// Modes 13 and 20 switch to mode 3 before fading. Modes 20 and 40 set param 9 to 1, and
		// mode 37 clears state first. Modes outside these branches move on only when flag is true,
		// which is the softkey path rather than the FIRE key.
		if (id == 13) {
			mode = 3;
			endStage();
		} else if (id == 14) {
			endStage();
		} else if (id == 40) {
			endStage();
			GameSettings.setIntParam(9, 1);
		} else if (id == 26) {
			enterLevel();
		} else if (id == 37) {
			clearState();
			endStage();
		} else if (id == 20) {
			mode = 3;
			endStage();
			GameSettings.setIntParam(9, 1);
		} else if (id == 39) {
			if (rewardPending) {
				rewardPending = false;
			}
			// Mode 39 continues to the next stage only while retry is allowed, a trophy is held
			// and stageOffset is at most 10. Otherwise it goes to screen 7.
			if (allowRetry && hasTrophy && stageOffset <= 10)
				startNextStage();
			else {
				ScreenManager.setNext(7);
				ScreenManager.show();
			}
		} else if (id == 38) {
			ScreenManager.setNext(7);
			ScreenManager.show();
		} else if (flag)
			nextAction = 1;
	}

	/** Take input for this loop. */
	public final void keyPressed(final int kc, final int ga) {
		// Keys are ignored during transitions, and during the splash they only skip a phase. Key 5
		// and FIRE confirm through handleAction and are also mapped below, so they set firePressed
		// too.
		final int id = GameSettings.getMode();
		if (isTransition(id))
			return;
		if (phase == -1) {
			if (kc == Canvas.KEY_NUM5 || ga == Canvas.FIRE)
				handleAction(id, false);
			else {
				ScreenView.scroll(0);
				ScreenManager.keyPressed(kc, ga);
			}
			final int key = keyToAction(kc, ga);
			switch (key) {
				case 0: {
					panel.leftHeld = true;
					trackCheat(0);
					break;
				}
				case 1: {
					panel.rightHeld = true;
					trackCheat(1);
					break;
				}
				case 2: {
					if (modalA || modalB) {
						ScreenView.scroll(-1);
						break;
					}
					trackCheat(2);
					break;
				}
				case 3: {
					if (modalA || modalB) {
						if (!ScreenView.atEnd())
							ScreenView.scroll(1);
						break;
					}
					trackCheat(3);
					break;
				}
				case 4: {
					// With a modal box open, action 4 closes it and returns to mode 36 before
					// firing.
					if (modalA || modalB) {
						DCLoop.modalB = false;
						DCLoop.modalA = false;
						ScreenView.closeBox();
						GameSettings.setMode(36);
					}
					panel.firePressed = true;
					break;
				}
				case 6: {
					trackCheat(6);
					break;
				}
				// After gameOver this key unlocks all levels. Before that it only feeds the
				// sequence.
				case 9: {
					if (gameOver)
						unlockAll();
					else
						trackCheat(9);
					break;
				}
				// Adds 2000 to the score only after gameOver. Otherwise the key is ignored.
				case 10: {
					if (gameOver) {
						score += 2000;
						needsRefresh = true;
						allowRetry = true;
					}
					break;
				}
			}
		} else
			phaseSkip = true;
	}

	/** Advances through the cheat sequence. */
	private void trackCheat(int key) {
		// cheatCode holds action codes from keyToAction. A wrong key resets to 0 without checking
		// whether it starts a new sequence. For example, codes 9, 3, 9 leave cheatIndex at 0, so
		// the second 9 does not count as a start.
		if (key == cheatCode[cheatIndex])
			++cheatIndex;
		else
			cheatIndex = 0;
		// Progress is saved before gameOver is set, because saveProgress() returns early once
		// gameOver is true and would not write.
		if (cheatIndex == cheatCode.length) {
			cheatIndex = 0;
			saveProgress();
			gameOver = true;
		}
	}

	/** Handles a key release. */
	public final void keyReleased(final int kc, final int ga) {
		// Only left and right are tracked as held. Other releases are ignored.
		switch (keyToAction(kc, ga)) {
			case 0: {
				panel.leftHeld = false;
				break;
			}
			case 1: {
				panel.rightHeld = false;
				break;
			}
		}
	}

	/**
	 * Whether or not <code>state</code> is one of the transition states 16 to 19 or 21.
	 *
	 * @param state
	 *            The state to check.
	 */
	private final boolean isTransition(final int state) {
		// Key and command input is ignored in these modes.
		if (state == 18 || state == 21 || state == 17 || state == 16 || state == 19)
			return true;
		return false;
	}

	/** Handles menu commands. */
	public final void commandAction(final Command cmd) {
		// Mode 25 ignores commands. In prompt modes, yes in mode 22 restarts at level 0 in mode 4,
		// while yes in modes 23 and 24 marks the upsell as accepted. No schedules go(2).
		final int id = GameSettings.getMode();
		if (isTransition(id))
			return;
		if (id == 25)
			return;
		if (id == 22 || id == 23 || id == 24) {
			if (cmd == promptYes) {
				prompt.close();
				if (id == 22) {
					levelIndex = 0;
					resetCounter();
					mode = 4;
				}
				if (id != 22)
					upsellShown = true;
				nextAction = 1;
			}
			if (cmd == promptNo) {
				prompt.close();
				nextAction = 2;
			}
		}
		// Left command: mode 36 pauses play, 37 and 40 go to screen 7, 20 goes to screen 9, and
		// any other mode schedules go(2).
		if (cmd == leftCommand) {
			if (id == 36)
				panel.pause();
			else if (id == 37 || id == 40) {
				ScreenManager.setNext(7);
				ScreenManager.show();
			} else if (id == 20) {
				ScreenManager.setNext(9);
				ScreenManager.show();
			} else
				nextAction = 2;
		}
		if (cmd == rightCommand)
			handleAction(id, true);
	}

	/**
	 * Turns the codes from the key into action codes.
	 * 
	 * @param kc
	 *            Key code.
	 * @param ga
	 *            Game action.
	 * @return The action code, or -1.
	 */
	private final int keyToAction(final int kc, final int ga) {
		// The key code is checked first, so a number key wins over its game action. Codes: 0 left,
		// 1 right, 2 up, 3 down, 4 fire.
		switch (kc) {
			case Canvas.KEY_NUM2: {
				return 2;
			}
			case Canvas.KEY_NUM6: {
				return 1;
			}
			case Canvas.KEY_NUM4: {
				return 0;
			}
			case Canvas.KEY_NUM8: {
				return 3;
			}
			case Canvas.KEY_NUM5: {
				return 4;
			}
			case Canvas.KEY_NUM3: {
				return 6;
			}
			case Canvas.KEY_NUM7: {
				return 9;
			}
			case Canvas.KEY_NUM0: {
				return 10;
			}
			case Canvas.KEY_NUM9: {
				return 11;
			}
		}
		switch (ga) {
			case Canvas.UP: {
				return 2;
			}
			case Canvas.DOWN: {
				return 3;
			}
			case Canvas.LEFT: {
				return 0;
			}
			case Canvas.RIGHT: {
				return 1;
			}
			case Canvas.FIRE: {
				return 4;
			}
		}
		return -1;
	}

	/**
	 * Repeats only reset the scroll position.
	 */
	protected final void keyRepeated(final int kc, final int ga) {
		ScreenView.scroll(0);
	}

	/** Draws the scrolling background. */
	protected final void drawBackground(final Graphics g) {
		// Each call sleeps 10 ms. The scroll advances at most once per 10 ms, adding a cloud with
		// 3% chance and ground with 5% chance and moving scrollX by 4.
		try {
			Thread.sleep(10L);
		} catch (Exception exception) {
		}
		final int state = GameSettings.getMode();
		switch (state) {
			case 18:
			case 19:
				if (idleTicks < 2)
					return;
				break;
			case 21:
			case 15:
			case 16:
			case 36:
				return;
		}
		scene.drawSky(g);
		final int lastX = scrollX;
		if (System.currentTimeMillis() - lastScrollTime > 10L) {
			if (Play.random(100) < 3)
				Background.addCloud();
			if (Play.random(100) < 5)
				Background.addGround(scrollX);
			scrollX += 4;
			Background.move(-1, 0);
			lastScrollTime = System.currentTimeMillis();
		}
		// Layers are drawn at the scroll value before this frame's advance, in order 2, ground, 1,
		// 0, so later layers paint over earlier ones.
		Background.draw(g, lastX, 0, 2);
		scene.drawGround(g, scrollX);
		Background.draw(g, lastX, 0, 1);
		Background.draw(g, lastX, 0, 0);
	}

	/** Starts the level selected in the list, if it is unlocked. */
	final void enterLevel() {
		// GameSettings.selectedIndex is the list selection; any index at or past unlockedLevels is
		// ignored so locked slots cannot start.
		if (GameSettings.selectedIndex >= unlockedLevels)
			return;
		// Mode 8 sets up the counters for repeated runs. Other modes only restart counterIndex.
		levelIndex = GameSettings.selectedIndex;
		mode = GameSettings.getIntParam(15);
		if (mode == 8)
			initCounters();
		else
			resetCounter();
		nextAction = 1;
	}

	/** Sets whether the player can retry the level. */
	final void setAllowRetry(final boolean flag) {
		// Any change also marks a refresh as needed.
		needsRefresh = true;
		allowRetry = flag;
	}

	/** Unlocks all of the levels. */
	private final void unlockAll() {
		// This runs only after gameOver is set, so saveProgress will not write the unlock.
		unlockedLevels = 15;
		GameSettings.setFlag(15, 0);
		GameSettings.setFlag(16, 0);
		GameSettings.setFlag(17, 0);
		Levels.openSet = 2;
	}

	/**
	 * Resets per-run values, the panel and the shared Scene and Play statics. allowRetry is also
	 * reset to false.
	 */
	final void clearState() {
		needsRefresh = false;
		allowRetry = false;
		score = 0;
		bonusA = 0;
		endingPending = false;
		bonusReady = false;
		Play.distance = 0;
		pendingIndex = 0;
		selectedItem = -1;
		idleTicks = 0;
		fadeStep = 0;
		panel.clear();
		Scene.hitObstacle = -1;
		Scene.partBuilt = -1;
		scene.built = 0;
	}

	/**
	 * A new stage run starts at offset 0 with no lives counted and hp and speed at 2.
	 */
	final void resetStageStats() {
		stageOffset = 0;
		lifeCount = 0;
		hp = 2;
		speed = 2;
	}

	/**
	 * fadeStep restarts so the mode 17 fade begins with thin stripes.
	 */
	final void endStage() {
		fadeStep = 0;
		finishScreen(17);
	}

	/**
	 * restartClock runs first, and prepareScreen runs last so the new screen's softkeys and menus
	 * are set after the switch.
	 */
	private final void finishScreen(final int target) {
		restartClock();
		ScreenManager.setLink(1, target);
		ScreenManager.go(1);
		ScreenManager.show();
		prepareScreen();
	}

	final void showCounterMenu() {
		Softkeys.remove(leftCommand);
		Softkeys.remove(rightCommand);
		rightCommand = commandOk;
		singleCommand[0] = rightCommand;
		final StringBuffer buffer = new StringBuffer();
		// Prints counters 0 to counterLimit inclusive. For example, a limit of 2 gives three lines
		// from texts 82 to 84. The mode then becomes 38.
		for (int i = 0; i <= counterLimit; i++) {
			buffer.append(ResourceLoader.getText(82 + i));
			buffer.append(" : ");
			buffer.append(counters[i]);
			buffer.append(ResourceLoader.getText(86));
		}
		showMenu(69, singleCommand, buffer.toString(), 38);
	}

	/**
	 * Shows retry and quit. The score text appears only when retry is allowed, and the mode
	 * becomes 37.
	 */
	final void showScoreMenu() {
		String string = null;
		Softkeys.remove(leftCommand);
		Softkeys.remove(rightCommand);
		rightCommand = commandRetry;
		leftCommand = commandQuit;
		pairCommands[0] = rightCommand;
		pairCommands[1] = leftCommand;
		if (allowRetry) {
			textArgs1[0] = String.valueOf(score);
			string = ResourceLoader.getText(66, textArgs1);
		} else
			string = ResourceLoader.getText(67);
		showMenu(90 + levelIndex, pairCommands, string, 37);
	}

	/**
	 * Sets flag 12 and clears param 9 before showing the stats total. The mode becomes 39.
	 */
	final void showStageSummary() {
		GameSettings.setFlag(12, 1);
		GameSettings.setIntParam(9, 0);
		Softkeys.remove(leftCommand);
		Softkeys.remove(rightCommand);
		rightCommand = commandOk;
		singleCommand[0] = rightCommand;
		final int set = levelIndex / 5;
		int sum = 0;
		for (int i = 0; i < DCLoop.stats.length; i++)
			sum += DCLoop.stats[i];
		textArgs1[0] = String.valueOf(sum);
		// Trophy texts start at 49 and the others 3 later. For example, set 1 without a trophy
		// gives text 53.
		int label = 49 + set;
		if (!hasTrophy)
			label += 3;
		showMenu(45, singleCommand, ResourceLoader.getText(label, textArgs1), 39);
	}

	/**
	 * cond 0 always shows the message. showMessage repeats these checks and sets the bit.
	 */
	final void showHint(final int messageKey, final int cond) {
		if (modalA || DCLoop.message)
			return;
		if (cond != 0 && (unlockFlags >> cond & 1) == 1)
			return;
		showMessage(ResourceLoader.getText(messageKey), cond);
	}

	/**
	 * Shows a message box; a non-zero <code>cond</code> marks the message as shown once.
	 * 
	 * @param text
	 *            Text of the message.
	 * @param cond
	 *            Bit of <code>unlockFlags</code> for one-time messages, or 0.
	 */
	final void showMessage(final String text, final int cond) {
		// A message is refused while one is showing or modalA is set. A non-zero cond shows at
		// most once, because its bit stays in unlockFlags and is saved.
		if (modalA || DCLoop.message)
			return;
		if (cond != 0)
			if ((unlockFlags >> cond & 1) == 1)
				return;
			else
				unlockFlags |= 1 << cond;
		DCLoop.message = true;
		// The box is inset 20 pixels on each side: with screenWidth = 240 the width is 200.
		final int width = screenWidth - 40;
		final int height = screenHeight - 40;
		ScreenManager.setScreen(2, 0, null);
		ScreenView.openBox(20, 20, width, height, 0, 1, null);
		ScreenView.setText(text);
		ScreenManager.show();
	}

	/**
	 * modalB stops panel updates and lets action keys scroll or close the box.
	 */
	final void showItemMessage(final int item) {
		modalB = true;
		selectedItem = item;
		showPlainMessage("");
	}

	/**
	 * The box spans the full width from y = screenHeight / 10, with height screenHeight - 18. For
	 * example, with screenHeight 320 the box starts at y 32 and is 302 high.
	 */
	final void showPlainMessage(final String string) {
		final int width = screenWidth;
		final int y = screenHeight / 10;
		final int height = screenHeight - 9 - 9;
		ScreenManager.setScreen(2, 0, null);
		ScreenView.openBox(0, y, width, height, 0, 1, null);
		ScreenView.setText(string);
		ScreenManager.show();
	}

	final void drawBar(final Graphics g) {
		final int y = screenHeight >> 1;
		final int width = screenWidth - screenWidth / 15;
		// The bar shows the smaller of time progress and step progress. For example, with
		// screenWidth 240 the width is 224, and elapsedMs 500 with stepIndex 3 gives 112 both
		// ways.
		final int current = width * this.elapsedMs / 1000;
		final int max = width * this.stepIndex / 6;
		final int x2 = Math.min(current, max);
		final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final int height = font.getHeight() * 2 / 3;
		final int x = screenWidth / 30;
		final int l = Scene.barBackground.length;
		// step is rounded down, so the bar's total height can be slightly under two thirds of the
		// font height.
		final int step = height / l;
		final int total = step * l;
		/* Background of the bar. */
		for (int i = 0; i < l; i++) {
			g.setColor(Scene.barBackground[i]);
			g.fillRect(x, y + i * step, width, step);
		}
		/* Filled part of the bar. */
		for (int i = 0; i < l; i++) {
			g.setColor(Scene.barFill[i]);
			g.fillRect(x, y + i * step, x2 - 1, step);
		}
		/* Draw a highlight near the top of the loading bar. */
		g.setColor(8978227);
		g.fillRect(x + 2, y + 2, x2 - 3, 1);
		/* Black corner pixels. */
		g.setColor(0);
		g.fillRect(x, y, 1, 1);
		g.fillRect(x + width - 1, y, 1, 1);
		g.fillRect(x + width - 1, y + total - 1, 1, 1);
		g.fillRect(x, y + total - 1, 1, 1);
		g.setColor(Scene.barFill[0]);
		g.setFont(font);
		final String[] lines = ScreenView.wrap(ResourceLoader.getText(79), screenWidth - 16, font);
		final int lineHeight = font.getHeight();
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], screenWidth / 2, screenHeight / 3 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
	}

	private final void showResultMenu() {
		// The last level of a set with retry allowed shows the stage summary instead. Otherwise it
		// shows next and menu and sets mode 40.
		if (levelIndex % 5 == 4 && allowRetry) {
			showStageSummary();
			return;
		}
		Softkeys.remove(leftCommand);
		rightCommand = commandNext;
		leftCommand = commandMenu;
		pairCommands[0] = rightCommand;
		pairCommands[1] = leftCommand;
		textArgs3[0] = ResourceLoader.getText(90 + stageOffset);
		textArgs3[1] = Integer.toString(resultHealth);
		textArgs3[2] = Integer.toString(resultRetries);
		showMenu(45, pairCommands, ResourceLoader.getText(68, textArgs3), 40);
	}

	/**
	 * Passing state -1 keeps the current mode.
	 */
	private final void showMenu(final int title, final Command[] commands, final String text, final int state) {
		ScreenManager.setScreen(1, 0, commands);
		ScreenView.openText(null, ResourceLoader.getText(title), 1, 0, 0, -1, -1, null);
		ScreenView.setText(text);
		if (state != -1)
			GameSettings.setMode(state);
		ScreenManager.show();
	}

	/**
	 * stageOffset survives resetStageStats and moves up by one. For example, 4 becomes 5 and shows
	 * text 47. The mode becomes 14.
	 */
	private final void startNextStage() {
		final int current = stageOffset;
		resetStageStats();
		stageOffset = current + 1;
		Softkeys.remove(leftCommand);
		rightCommand = commandOk;
		singleCommand[0] = rightCommand;
		showMenu(45, singleCommand, ResourceLoader.getText(46 + stageOffset / 5), 14);
	}

	/**
	 * Passes a sound request to the sound manager unless <code>skipNext</code> is set, in which
	 * case the request is dropped once. With <code>force</code> and <code>locked</code> set the
	 * manager's <code>pause()</code> is called instead.
	 * 
	 * @param snd
	 *            The index of the sound to play.
	 * @param ms
	 *            Second value passed to the sound manager.
	 * @param force
	 *            Whether <code>locked</code> is taken into account.
	 */
	final void setSoundState(final int snd, final int ms, final boolean force) {
		// A set skipNext drops exactly one request.
		if (skipNext) {
			skipNext = false;
			return;
		}
		if (force) {
			if (locked)
				Sound.pause();
			else
				Sound.play(snd, ms);
		} else
			Sound.play(snd, ms);
	}

	/**
	 * Public pass-through to the GameMIDlet implementation.
	 */
	public final void setClearColor(final int colorValue) {
		super.setClearColor(colorValue);
	}
}
