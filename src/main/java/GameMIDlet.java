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
	static int			F;
	static int			G;
	/** The loop, as the other classes call it. */
	final d				loop;
	private Image		frame;
	private volatile Thread	thread;
	private long		clock;
	private int			clearColor;
	/** Whether the splash is still shown. */
	private boolean		splash		= true;

	GameMIDlet() {
		midlet = this;
		loop = (d) this;
	}

	/* The steps of the game, which DCLoop writes. */
	protected abstract void c();

	protected abstract void d();

	protected abstract void e();

	protected abstract void f();

	protected abstract void g();

	protected abstract void h();

	protected abstract void i();

	protected abstract void j();

	protected abstract boolean a_3(int step, int i);

	protected abstract void a(Graphics g);

	protected abstract void b(Graphics g);

	protected abstract void d(int kc, int ga);

	/** Restarts the clock that tells how long the current state has run. */
	protected final void t() {
		clock = System.currentTimeMillis();
	}

	/** Sets the colour the canvas is cleared with behind the menus. */
	public void c(final int colorValue) {
		clearColor = colorValue;
	}

	protected void startApp() {
		if (thread == null) {
			ResourceLoader.initialize();
			canvas = new Screen();
			canvas.setFullScreenMode(GameSettings.fullScreen);
			canvas.setTitle(GameSettings.title);
			canvas.setCommandListener(canvas);
			F = canvas.getWidth();
			G = canvas.getHeight();
			frame = Image.createImage(F, G);
			c();
			h();
			thread = new Thread(this);
			thread.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {}

	protected void destroyApp(final boolean unconditional) {
		thread = null;
	}

	/** Runs the splash, then the frames, until the game is closed. */
	public void run() {
		long last = System.currentTimeMillis();
		t();
		while (thread != null) {
			final long now = System.currentTimeMillis();
			final int step = (int) (now - last);
			last = now;
			final Graphics g = frame.getGraphics();
			synchronized (this) {
				if (splash) {
					splash = a_3(step, (int) (now - clock));
					a(g);
					if (!splash) {
						i();
						f();
						a_6.a(7);
						a_6.a_4();
					}
				} else {
					loop.a(step, (int) (now - clock));
					loop.a_4();
					loop.a(g, true);
					if (a_6.isMenu(GameSettings.getMode())) {
						g.setColor(clearColor);
						g.fillRect(0, 0, F, G);
						b(g);
						h.a(g);
					}
				}
			}
			canvas.repaint();
			try {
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
				return getGameAction(kc);
			} catch (final IllegalArgumentException e) {
				return 0;
			}
		}

		protected void keyPressed(final int kc) {
			synchronized (GameMIDlet.this) {
				// The menus of the screen manager take their keys themselves.
				if (!splash && a_6.isMenu(GameSettings.getMode()))
					a_6.b(kc, action(kc));
				else
					loop.b(kc, action(kc));
			}
		}

		protected void keyReleased(final int kc) {
			synchronized (GameMIDlet.this) {
				loop.c(kc, action(kc));
			}
		}

		protected void keyRepeated(final int kc) {
			synchronized (GameMIDlet.this) {
				d(kc, action(kc));
			}
		}

		public void commandAction(final Command cmd, final Displayable displayable) {
			synchronized (GameMIDlet.this) {
				loop.a(cmd);
			}
		}

		protected void showNotify() {
			synchronized (GameMIDlet.this) {
				d();
			}
		}

		protected void hideNotify() {
			synchronized (GameMIDlet.this) {
				e();
			}
		}

		/** Adds the command unless it is on the canvas already. */
		public void addCommand(final Command cmd) {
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
			while (!commands.isEmpty())
				removeCommand((Command) commands.lastElement());
		}
	}
}
