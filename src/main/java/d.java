import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** The game loop, as the frame and the screen manager call it. */
interface d {
	/** Moves the game on by one frame. */
	void a(int step, int i);

	/** Prepares the screen for the state just entered. */
	void b();

	/** A key was pressed. */
	void b(int kc, int ga);

	/** A key was released. */
	void c(int kc, int ga);

	/** A softkey was picked. */
	void a(Command cmd);

	/** Carries out the pending screen change. */
	void a_4();

	/** Paints the frame when one is due. */
	void a(Graphics g, boolean flag);
}
