import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A prompt with a text and two commands, and the link to more games. */
final class m {
	/** Image drawn above the text, if any. */
	Image					a_3;
	/** Colours of the box and of its text. */
	int						c;
	int						d;
	/** Margin around the box, and padding inside it. */
	int						a_4;
	int						b;
	/** The address of more games. */
	String					a_8;
	private final DCLoop	loop;
	private Command			first;
	private Command			second;
	private String			text	= "";
	private boolean			open;

	m(final DCLoop loop) {
		this.loop = loop;
	}

	/** Sets the first command. */
	void a(final Command cmd) {
		first = cmd;
	}

	/** Sets the second command. */
	void b(final Command cmd) {
		second = cmd;
	}

	/** Sets the text. */
	void a(final String string) {
		text = string;
	}

	/** Opens the prompt: its commands go on the canvas. */
	void a() {
		open = true;
		GameMIDlet.canvas.addCommand(first);
		GameMIDlet.canvas.addCommand(second);
	}

	/** Closes the prompt. */
	void b() {
		open = false;
		GameMIDlet.canvas.removeCommand(first);
		GameMIDlet.canvas.removeCommand(second);
	}

	/** Draws the prompt when it is open. */
	void a(final Graphics g) {
		if (!open)
			return;
		final Font font = Font.getFont(32, 0, Font.SIZE_MEDIUM);
		final int width = GameMIDlet.screenWidth - 2 * a_4;
		final String[] lines = ScreenView.wrap(text, width - 2 * b, font);
		int top = GameMIDlet.screenHeight / 2 - lines.length * font.getHeight() / 2;
		final int imageHeight = a_3 == null ? 0 : a_3.getHeight() + b;
		g.setColor(c);
		g.fillRect(a_4, top - b - imageHeight, width, lines.length * font.getHeight() + 2 * b + imageHeight);
		if (a_3 != null)
			g.drawImage(a_3, GameMIDlet.screenWidth / 2, top - imageHeight, Graphics.TOP | Graphics.HCENTER);
		g.setColor(d);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++, top += font.getHeight())
			g.drawString(lines[i], GameMIDlet.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
	}

	/** When <code>request</code> is set, hands the address of more games to the phone. */
	void a(final boolean request) {
		if (request && a_8 != null) {
			try {
				loop.platformRequest(a_8);
			} catch (final ConnectionNotFoundException e) {}
		}
	}
}
