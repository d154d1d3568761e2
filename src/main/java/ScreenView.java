import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Lays out and draws the screen open now (a list or a text under a title) and a box over it. */
final class ScreenView {
	/** The box: x, y, width, height, its two style values and its object, kept to reopen it. */
	static int					boxX, boxY, boxWidth, boxHeight, boxStyleA, boxStyleB;
	static Object				boxObject;
	/** Whether a box is open. */
	static boolean				boxOpen;
	/** The last body text set. */
	static String				body;
	/** What the screen shows: -1 nothing, 0 a list, 1 a text. */
	static int					shown		= -1;
	private static final Font	font		= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
											Font.SIZE_SMALL);
	private static final int	line		= font.getHeight();
	private static String		title;
	private static String[]		items		= new String[0];
	private static int[]		locks		= new int[0];
	private static String[]		text		= new String[0];
	private static int			top;
	private static String[]		boxText		= new String[0];
	private static int			boxTop;
	/** Whether the body text goes to the box, which was opened last. */
	private static boolean		toBox;

	/** Opens a box at x, y of width w and height h. */
	static void openBox(final int x, final int y, final int w, final int h, final int i, final int j, final Object o) {
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		boxStyleA = i;
		boxStyleB = j;
		boxObject = o;
		boxOpen = true;
		// After openBox, setText writes into the box until a screen is opened again.
		toBox = true;
		boxText = new String[0];
		boxTop = 0;
	}

	/** Opens a text screen with <code>name</code> as its title. */
	static void openText(final Image image, final String name, final int i, final int j, final int k, final int l,
			final int m, final Object o) {
		shown = 1;
		toBox = false;
		title = name;
		text = new String[0];
		top = 0;
	}

	/** Opens a list of <code>count</code> items with <code>name</code> as its title. */
	static void openList(final int count, final Image image, final String name, final int i, final int j, final int k,
			final int l, final int m, final Object o) {
		shown = 0;
		toBox = false;
		title = name;
		items = new String[count];
		locks = new int[count];
	}

	/** Sets the list item <code>index</code>; lock code 2 shows it locked. */
	static void setItem(final int index, final Image image, final String label, final int lockCode) {
		items[index] = label;
		locks[index] = lockCode;
	}

	/** Sets the body text of the box or of the screen, whichever was opened last. */
	static void setText(final String string) {
		body = string;
		if (toBox)
			boxText = wrap(body, boxWidth - 8, font);
		else
			text = wrap(body, GameMIDlet.screenWidth - 16, font);
	}

	/** Scrolls the text of the box, or of the screen, by <code>lines</code> (-1, 0 or +1). */
	static void scroll(final int lines) {
		if (boxOpen)
			boxTop = Math.max(0, Math.min(boxTop + lines, last()));
		else
			top = Math.max(0, Math.min(top + lines, last()));
	}

	/** Whether the text has been scrolled to its end. */
	static boolean atEnd() {
		return (boxOpen ? boxTop : top) >= last();
	}

	/** The first line shown when the text is at its end. */
	private static int last() {
		if (boxOpen)
			return Math.max(0, boxText.length - (boxHeight - 8) / line);
		return Math.max(0, text.length - (GameMIDlet.screenHeight - line - 16) / line);
	}

	/** Closes the box. */
	static void closeBox() {
		boxOpen = false;
	}

	/** Draws the open screen and the box over it. */
	static void draw(final Graphics gr) {
		final int width = GameMIDlet.screenWidth;
		gr.setFont(font);
		if (shown != -1) {
			gr.setColor(0x202040);
			gr.fillRect(0, 0, width, line + 4);
			gr.setColor(0xFFFFFF);
			gr.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
			gr.fillRect(4, line + 8, width - 8, GameMIDlet.screenHeight - line - 12);
		}
		final int y = line + 12;
		if (shown == 0) {
			final int rows = (GameMIDlet.screenHeight - y - 4) / line;
			// The list scrolls so that the selection stays in sight.
			final int first = Math.max(0, GameSettings.selectedIndex - rows + 1);
			for (int i = first; i < items.length && i < first + rows; i++) {
				if (i == GameSettings.selectedIndex) {
					gr.setColor(0x3060C0);
					gr.fillRect(6, y + (i - first) * line, width - 12, line);
				}
				gr.setColor(locks[i] == 2 ? 0x999999 : i == GameSettings.selectedIndex ? 0xFFFFFF : 0);
				gr.drawString(items[i], 10, y + (i - first) * line, Graphics.TOP | Graphics.LEFT);
				if (locks[i] == 2)
					gr.drawRect(width - 20, y + (i - first) * line + 3, 8, line - 6);
			}
		} else if (shown == 1)
			lines(gr, text, top, 8, y, GameMIDlet.screenHeight - y - 4);
		if (boxOpen) {
			gr.setColor(0xFFFFF0);
			gr.fillRect(boxX, boxY, boxWidth, boxHeight);
			gr.setColor(0);
			gr.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
			lines(gr, boxText, boxTop, boxX + 4, boxY + 4, boxHeight - 8);
		}
	}

	private static void lines(final Graphics gr, final String[] lines, final int first, final int x, final int y,
			final int height) {
		gr.setColor(0);
		// Only lines that fit wholly in the height are drawn.
		for (int i = first; i < lines.length && (i - first + 1) * line <= height; i++)
			gr.drawString(lines[i], x, y + (i - first) * line, Graphics.TOP | Graphics.LEFT);
	}

	/** Breaks <code>text</code> into lines no wider than <code>width</code>, and at each line end. */
	static String[] wrap(final String text, final int width, final Font font) {
		final Vector lines = new Vector();
		// The <= bound gives a text ending in a newline a final empty line. Empty text yields one
		// empty line.
		for (int start = 0; start <= text.length();) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String row = "";
			for (int word = start; word < end;) {
				int space = text.indexOf(' ', word);
				// A space beyond the line end belongs to a later line.
				if (space == -1 || space > end)
					space = end;
				final String next = row.length() == 0 ? text.substring(word, space)
						: row + ' ' + text.substring(word, space);
				// A word is never split. A single word wider than the width stands alone on its
				// own line.
				if (row.length() > 0 && font.stringWidth(next) > width) {
					lines.addElement(row);
					row = text.substring(word, space);
				} else
					row = next;
				word = space + 1;
			}
			lines.addElement(row);
			start = end + 1;
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
