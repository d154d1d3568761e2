import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet around the game loop: shows the canvas, runs the splash and then one frame after
 * another, and hands keys, softkeys and show/hide to the loop.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
	/** The running game. */
	static GameMIDlet	midlet;
	/** The canvas the game is drawn on. */
	static Screen		canvas;
	/** Width and height of the canvas. */
	static int			screenWidth;
	static int			screenHeight;
	/** The loop, as the other classes call it. */
	final GameLoop		loop;
	private Image		frame;
	private volatile Thread	thread;
	private long		clock;
	private int			clearColor;
	/** Whether the splash is still shown. */
	private boolean		splash		= true;

	GameMIDlet() {
		midlet = this;
		// The subclass must also implement GameLoop, or this cast fails when the MIDlet is
		// constructed.
		loop = (GameLoop) this;
	}

	/* The steps of the game, which DCLoop writes. */
	protected abstract void init();

	protected abstract void onShow();

	protected abstract void onHide();

	protected abstract void loadProgress();

	protected abstract void saveProgress();

	protected abstract void loadSplash();

	protected abstract void loadGame();

	protected abstract void applySound();

	protected abstract boolean updateSplash(int step, int i);

	protected abstract void paintSplash(Graphics g);

	protected abstract void drawBackground(Graphics g);

	protected abstract void keyRepeated(int kc, int ga);

	/** Restarts the clock that tells how long the current state has run. */
	protected final void restartClock() {
		clock = System.currentTimeMillis();
	}

	/** Sets the colour the canvas is cleared with behind the menus. */
	public void setClearColor(final int colorValue) {
		clearColor = colorValue;
	}

	protected void startApp() {
		// startApp can run again after a pause. The setup and the thread happen only the first
		// time, but the canvas is made current every time.
		if (thread == null) {
			ResourceLoader.initialize();
			canvas = new Screen();
			canvas.setFullScreenMode(GameSettings.fullScreen);
			canvas.setTitle(GameSettings.title);
			canvas.setCommandListener(canvas);
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			// Every frame is drawn into this image, and the canvas's paint only copies it. The
			// image must therefore match the canvas size taken just above.
			frame = Image.createImage(screenWidth, screenHeight);
			init();
			loadSplash();
			thread = new Thread(this);
			thread.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {}

	protected void destroyApp(final boolean unconditional) {
		// Clearing the thread makes run() stop after the frame it is in.
		thread = null;
	}

	/** Runs the splash, then the frames, until the game is closed. */
	public void run() {
		long last = System.currentTimeMillis();
		restartClock();
		while (thread != null) {
			final long now = System.currentTimeMillis();
			// Milliseconds since the last frame; the first frame gets about 0.
			final int step = (int) (now - last);
			last = now;
			final Graphics g = frame.getGraphics();
			// Key, softkey and show/hide calls lock the same object, so input never changes the
			// state in the middle of a frame.
			synchronized (this) {
				if (splash) {
					splash = updateSplash(step, (int) (now - clock));
					paintSplash(g);
					if (!splash) {
						// The game and the progress are loaded only once, when the splash ends,
						// and then the main menu state 7 is entered.
						loadGame();
						loadProgress();
						ScreenManager.setNext(7);
						ScreenManager.show();
					}
				} else {
					loop.update(step, (int) (now - clock));
					loop.changeScreen();
					loop.paint(g, true);
					// In a menu state the loop's picture is painted over by the clear colour, the
					// background and the menu.
					if (ScreenManager.isMenu(GameSettings.getMode())) {
						g.setColor(clearColor);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawBackground(g);
						ScreenView.draw(g);
					}
				}
			}
			canvas.repaint();
			try {
				// With a 30 ms sleep plus the frame's own time, at most about 33 frames run per
				// second.
				Thread.sleep(30);
			} catch (final InterruptedException e) {}
		}
	}

	/** The canvas: shows the last frame and passes input on. */
	final class Screen extends Canvas implements CommandListener {
		/** The commands now on the canvas. */
		final Vector commands = new Vector();

		protected void paint(final Graphics g) {
			g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		private int action(final int kc) {
			try {
				// getGameAction throws for key codes that are not valid, so those keys are read as
				// action 0.
				return getGameAction(kc);
			} catch (final IllegalArgumentException e) {
				return 0;
			}
		}

		protected void keyPressed(final int kc) {
			synchronized (GameMIDlet.this) {
				// The menus of the screen manager take their keys themselves.
				if (!splash && ScreenManager.isMenu(GameSettings.getMode()))
					ScreenManager.keyPressed(kc, action(kc));
				else
					loop.keyPressed(kc, action(kc));
			}
		}

		protected void keyReleased(final int kc) {
			synchronized (GameMIDlet.this) {
				loop.keyReleased(kc, action(kc));
			}
		}

		protected void keyRepeated(final int kc) {
			synchronized (GameMIDlet.this) {
				GameMIDlet.this.keyRepeated(kc, action(kc));
			}
		}

		public void commandAction(final Command cmd, final Displayable displayable) {
			synchronized (GameMIDlet.this) {
				loop.commandAction(cmd);
			}
		}

		protected void showNotify() {
			synchronized (GameMIDlet.this) {
				onShow();
			}
		}

		protected void hideNotify() {
			synchronized (GameMIDlet.this) {
				onHide();
			}
		}

		/** Adds the command unless it is on the canvas already. */
		public void addCommand(final Command cmd) {
			// The Vector mirrors the canvas's commands, so removeCommands can find them all.
			// Adding the same command twice puts it on only once.
			if (!commands.contains(cmd)) {
				commands.addElement(cmd);
				super.addCommand(cmd);
			}
		}

		public void removeCommand(final Command cmd) {
			super.removeCommand(cmd);
			commands.removeElement(cmd);
		}

		/** Takes every command off the canvas. */
		void removeCommands() {
			// removeCommand also takes the command out of the Vector, which is why this loop ends.
			while (!commands.isEmpty())
				removeCommand((Command) commands.lastElement());
		}
	}
}
