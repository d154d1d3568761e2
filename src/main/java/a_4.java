import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** Softkeys: the commands shown on the game's canvas. */
final class a_4 {
	/** Adds the command to the canvas; the image is not shown. */
	static void a(final Command cmd, final Image image) {
		if (cmd != null)
			GameMIDlet.canvas.addCommand(cmd);
	}

	/** Removes the command from the canvas. */
	static void a(final Command cmd) {
		if (cmd != null)
			GameMIDlet.canvas.removeCommand(cmd);
	}
}
