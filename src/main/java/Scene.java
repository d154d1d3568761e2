import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The scene: the looks of the three level sets, the level built for play, and the play screen. */
final class Scene {
	/** Colours of the level sets 0, 1 and 2: sky, hills, ground, ground stripes, trees, rocks. */
	static final int[]		hillsColours	= { 0x88C8F8, 0x4A9A4A, 0x6AB04C, 0x4E8A36, 0x2E6B2E, 0x8A7A6A };
	static final int[]		desertColours	= { 0xF8D890, 0xC89858, 0xE8C070, 0xC8A050, 0x6A8A2A, 0xA06840 };
	static final int[]		snowColours		= { 0xC8D8F0, 0x98A8C8, 0xF0F4F8, 0xC8D0E0, 0x406850, 0x707888 };
	/** The rows of the loading bar: background colours, and fill colours of the same rows. */
	static final int[]		barBackground	= { 0x404040, 0x303030, 0x202020 };
	static final int[]		barFill			= { 0x90F070, 0x60C040, 0x409020 };
	/** The obstacle hit last, and the part of the level built last; -1 for none. */
	static int				hitObstacle		= -1;
	static int				partBuilt		= -1;
	/** Positions of the obstacles of the level, and of its item (-1: taken or none). */
	static final int[]		obstacles		= new int[20];
	static int				item			= -1;
	private static int[]	colours			= hillsColours;
	/** Heights of the hill tops of the set prepared. */
	private final int[]		hills			= new int[6];
	private final DCLoop	loop;
	/** Obstacles built so far. */
	int						built;

	Scene(final DCLoop loop) {
		this.loop = loop;
	}

	/** Draws level set <code>set</code> from now on. */
	static void useSet(final int set) {
		colours = DCLoop.coloursFor(set);
	}

	/** Prepares the look of level set <code>set</code>: the shape of its hills. */
	void prepare(final int set) {
		for (int i = 0; i < hills.length; i++)
			hills[i] = 20 + (i * 7 + set * 11) % 5 * (8 + set * 4);
	}

	/** Starts loading a level: nothing of it is built yet. */
	void startLevel(final int set) {
		built = 0;
		item = -1;
	}

	/** Builds part <code>part</code> (0 to 4) of the level {@link DCLoop#levelIndex}. */
	void build(final int part, final int set) {
		final int count = Levels.obstacles[DCLoop.levelIndex];
		final int length = Levels.lengths[DCLoop.levelIndex];
		// The obstacles stand at even distances; the item lies between the last one and the end.
		for (; built < count * (part + 1) / 5; built++)
			obstacles[built] = (built + 1) * length / (count + 1);
		if (part == 4)
			item = (2 * count + 1) * length / (2 * (count + 1));
		partBuilt = part;
	}

	/** Starts loading the result: the level built is let go. */
	void startResult(final int set) {
		built = 0;
	}

	/** Draws the sky and the hills. */
	void drawSky(final Graphics g) {
		final int ground = GameMIDlet.screenHeight * 3 / 4;
		// The hill peaks stand one fifth of the width apart, and each hill is two steps wide, so
		// the first one reaches past the left edge.
		final int step = GameMIDlet.screenWidth / (hills.length - 1);
		g.setColor(colours[0]);
		g.fillRect(0, 0, GameMIDlet.screenWidth, ground);
		g.setColor(colours[1]);
		for (int i = 0; i < hills.length; i++)
			g.fillTriangle(i * step - step, ground, i * step, ground - hills[i], i * step + step, ground);
	}

	/** Draws the ground at scroll position <code>scroll</code>. */
	void drawGround(final Graphics g, final int scroll) {
		final int ground = GameMIDlet.screenHeight * 3 / 4;
		g.setColor(colours[2]);
		g.fillRect(0, ground, GameMIDlet.screenWidth, GameMIDlet.screenHeight - ground);
		g.setColor(colours[3]);
		// Stripes repeat every 24 pixels. Starting at -(scroll % 24) makes them slide with the
		// scroll; scroll 30 starts them at -6.
		for (int x = -(scroll % 24); x < GameMIDlet.screenWidth; x += 24)
			g.fillRect(x, ground + 6, 12, 4);
	}

	/** Draws the play screen: the level around the ball, score, health, and a box over it. */
	void drawPlay(final Graphics g, final boolean whole) {
		final Play panel = loop.panel;
		final int position = Play.distance;
		final int ground = GameMIDlet.screenHeight * 3 / 4;
		// The ball stays a third of the way across, and every level position is drawn at ball +
		// position - distance.
		final int ball = GameMIDlet.screenWidth / 3;
		drawSky(g);
		Background.draw(g, position, 0, 2);
		drawGround(g, position);
		for (int i = 0; i < built; i++) {
			g.setColor(i == hitObstacle ? 0xE02020 : 0x604020);
			g.fillRect(ball + obstacles[i] - position - 4, ground - 14, 8, 14);
		}
		g.setColor(0x202020);
		// The finishing pole marks the level's length.
		g.fillRect(ball + Levels.lengths[DCLoop.levelIndex] - position, ground - 40, 3, 40);
		if (item >= 0)
			star(g, ball + item - position, ground - 10, 6);
		g.setColor(0xE03030);
		g.fillArc(ball - 6, ground - 12 - panel.height, 12, 12, 0, 360);
		final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0);
		loop.textArgs1[0] = String.valueOf(loop.score);
		g.drawString(ResourceLoader.getText(66, loop.textArgs1), 2, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xE03030);
		for (int i = 0; i < panel.health; i++)
			g.fillArc(GameMIDlet.screenWidth - 12 - 10 * i, 4, 8, 8, 0, 360);
		// A box opened over play, and the item found in it.
		if (ScreenView.boxOpen)
			ScreenView.draw(g);
		if (DCLoop.modalB)
			star(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, 24);
	}

	private static void star(final Graphics g, final int x, final int y, final int size) {
		g.setColor(0xF8D020);
		g.fillTriangle(x - size, y, x, y - size, x + size, y);
		g.fillTriangle(x - size, y, x, y + size, x + size, y);
	}
}
