import javax.microedition.lcdui.Graphics;

/** Background layers: clouds far away, and trees and rocks on the ground, scrolled past. */
final class Background {
	/**
	 * Colours of the current level set, indexed as in Scene: 4 for trees, 5 for rocks.
	 */
	private static int[]		colours;
	/** The objects: position, height above the ground or from the top, and layer. */
	private static final int[]	x		= new int[16];
	private static final int[]	y		= new int[16];
	private static final int[]	layer	= new int[16];
	private static int			count;
	/** Where the next object goes: the oldest one makes room once all are taken. */
	private static int			slot;

	Background(final int[] colours) {
		setColours(colours);
	}

	/** Sets the colours of the layers from a level set's colours. */
	static void setColours(final int[] setColours) {
		colours = setColours;
	}

	/** Clears the objects. */
	static void clear() {
		count = 0;
		slot = 0;
	}

	/** Adds a cloud at the right edge, in the upper third of the screen. */
	static void addCloud() {
		add(GameMIDlet.screenWidth, Play.random(GameMIDlet.screenHeight / 3), 2);
	}

	/** Adds a tree or a rock that comes in at the right edge from scroll position <code>scroll</code>. */
	static void addGround(final int scroll) {
		add(scroll + GameMIDlet.screenWidth, 0, Play.random(2));
	}

	private static void add(final int objectX, final int objectY, final int objectLayer) {
		x[slot] = objectX;
		y[slot] = objectY;
		layer[slot] = objectLayer;
		// The slots form a ring of 16. The 17th object overwrites slot 0, the oldest.
		slot = (slot + 1) % x.length;
		// Count rises to 16 and then stays there. For example, after 5 adds it is 5, and after 16
		// or more it is 16.
		count = Math.max(count, slot == 0 ? x.length : slot);
	}

	/** Moves every object by dx, dy. */
	static void move(final int dx, final int dy) {
		for (int i = 0; i < count; i++) {
			x[i] += dx;
			y[i] += dy;
		}
	}

	/**
	 * Draws the objects of <code>drawn</code>: 2 the far clouds, which do not scroll, 1 the trees
	 * and 0 the rocks, standing on the ground at scroll position <code>scroll</code>.
	 */
	static void draw(final Graphics g, final int scroll, final int top, final int drawn) {
		// The ground line sits three quarters down the screen, shifted by top. On a 320-pixel
		// screen with top 0 it is at 240.
		final int ground = GameMIDlet.screenHeight * 3 / 4 + top;
		for (int i = 0; i < count; i++) {
			if (layer[i] != drawn)
				continue;
			if (drawn == 2) {
				g.setColor(0xF0F0F0);
				// Clouds ignore scroll and only move through move(). Each is two ellipses: 30 by
				// 12, with a 16 by 12 puff set 8 right and 6 up.
				g.fillArc(x[i], top + y[i], 30, 12, 0, 360);
				g.fillArc(x[i] + 8, top + y[i] - 6, 16, 12, 0, 360);
			} else if (drawn == 1) {
				final int left = x[i] - scroll;
				g.setColor(colours[4]);
				// A tree is a triangle 20 wide and 30 tall, with its base y[i] above the ground.
				g.fillTriangle(left, ground - y[i], left + 10, ground - y[i] - 30, left + 20, ground - y[i]);
			} else {
				g.setColor(colours[5]);
				// A rock is the upper half of a 14 by 10 ellipse, with its flat side on the
				// ground.
				g.fillArc(x[i] - scroll, ground - y[i] - 5, 14, 10, 0, 180);
			}
		}
	}
}
