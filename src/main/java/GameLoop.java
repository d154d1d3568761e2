import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** The game loop, as the frame and the screen manager call it. */
interface GameLoop {
	/** Moves the game on by one frame. */
	void update(int step, int i);

	/** Prepares the screen for the state just entered. */
	void prepareScreen();

	/** A key was pressed. */
	void keyPressed(int kc, int ga);

	/** A key was released. */
	void keyReleased(int kc, int ga);

	/** A softkey was picked. */
	void commandAction(Command cmd);

	/** Carries out the pending screen change. */
	void changeScreen();

	/** Paints the frame when one is due. */
	void paint(Graphics g, boolean flag);
}
