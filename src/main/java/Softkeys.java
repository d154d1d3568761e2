import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** Softkeys: the commands shown on the game's canvas. */
final class Softkeys {
	/** Adds the command to the canvas; the image is not shown. */
	static void add(final Command cmd, final Image image) {
		// A null command is skipped rather than handed to the canvas.
		if (cmd != null)
			GameMIDlet.canvas.addCommand(cmd);
	}

	/** Removes the command from the canvas. */
	static void remove(final Command cmd) {
		// Null is skipped here too, so a command never made can be passed.
		if (cmd != null)
			GameMIDlet.canvas.removeCommand(cmd);
	}
}
