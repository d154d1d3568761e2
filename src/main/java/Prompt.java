import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A prompt with a text and two commands, and the link to more games. */
final class Prompt {
	/** Image drawn above the text, if any. */
	Image					image;
	/** Colours of the box and of its text. */
	int						boxColour;
	int						textColour;
	/** Margin around the box, and padding inside it. */
	int						margin;
	int						padding;
	/** The address of more games. */
	String					url;
	private final DCLoop	loop;
	private Command			first;
	private Command			second;
	private String			text	= "";
	private boolean			open;

	Prompt(final DCLoop loop) {
		this.loop = loop;
	}

	/** Sets the first command. */
	void setFirst(final Command cmd) {
		first = cmd;
	}

	/** Sets the second command. */
	void setSecond(final Command cmd) {
		second = cmd;
	}

	/** Sets the text. */
	void setText(final String string) {
		text = string;
	}

	/** Opens the prompt: its commands go on the canvas. */
	void open() {
		open = true;
		// The canvas skips commands it already has, so opening twice adds each command once.
		GameMIDlet.canvas.addCommand(first);
		GameMIDlet.canvas.addCommand(second);
	}

	/** Closes the prompt. */
	void close() {
		open = false;
		GameMIDlet.canvas.removeCommand(first);
		GameMIDlet.canvas.removeCommand(second);
	}

	/** Draws the prompt when it is open. */
	void draw(final Graphics g) {
		if (!open)
			return;
		final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		final int width = GameMIDlet.screenWidth - 2 * margin;
		final String[] lines = ScreenView.wrap(text, width - 2 * padding, font);
		// The lines are centred vertically. For example, 4 lines of 12 pixels on a 320-pixel
		// screen start at 136.
		int top = GameMIDlet.screenHeight / 2 - lines.length * font.getHeight() / 2;
		// The image, plus one padding gap, sits above the first line and pushes the box top up by
		// that much.
		final int imageHeight = image == null ? 0 : image.getHeight() + padding;
		g.setColor(boxColour);
		// The box height covers the image, every line, and the padding above and below.
		g.fillRect(margin, top - padding - imageHeight, width, lines.length * font.getHeight() + 2 * padding + imageHeight);
		if (image != null)
			g.drawImage(image, GameMIDlet.screenWidth / 2, top - imageHeight, Graphics.TOP | Graphics.HCENTER);
		g.setColor(textColour);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++, top += font.getHeight())
			g.drawString(lines[i], GameMIDlet.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
	}

	/** When <code>request</code> is set, hands the address of more games to the phone. */
	void requestUrl(final boolean request) {
		// Without an address nothing happens. A phone that cannot open it is ignored as well.
		if (request && url != null) {
			try {
				loop.platformRequest(url);
			} catch (final ConnectionNotFoundException e) {}
		}
	}
}
