import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound: the tunes loaded from the resources and the one that plays. */
final class Sound {
	/**
	 * Four slots: the fifth load reuses slot 0 and drops its tune.
	 */
	private static final Player[]	players	= new Player[4];
	private static final int[]		ids		= new int[4];
	/** The slot the next tune goes to: the slots are taken in turn. */
	private static int				next;
	/**
	 * The slot play(-1, ...), pause and stop act on; -1 until a tune loads.
	 */
	private static int				last	= -1;
	private static boolean			enabled	= true;

	/** Loads a tune from the resource <code>resId</code> into the next slot; -1 leaves it empty. */
	static void load(final int resId) {
		ids[next] = resId;
		// Cleared first, so a failed load leaves the slot empty rather than holding the old
		// player.
		players[next] = null;
		if (resId != -1) {
			try {
				final Player player = Manager.createPlayer(
						new ByteArrayInputStream(ResourceLoader.readBytes(resId)), "audio/midi");
				player.realize();
				players[next] = player;
				last = next;
			} catch (final Exception e) {
				// a player the device refuses is skipped
			}
		}
		// The slot moves on even after -1 or a failed load, so slots follow the load order.
		next = (next + 1) % players.length;
	}

	/** Turns sound on or off. */
	static void setEnabled(final boolean on) {
		enabled = on;
	}

	/** Plays the tune loaded from <code>snd</code> (-1: the last tune); <code>ms</code> -1 loops it. */
	static void play(final int snd, final int ms) {
		int slot = snd == -1 ? last : -1;
		// With the same id in two slots, the higher slot wins.
		for (int i = 0; i < ids.length && snd != -1; i++)
			if (ids[i] == snd)
				slot = i;
		if (!enabled || slot == -1 || players[slot] == null)
			return;
		// Another tune stops and rewinds the current one; the same tune keeps its place.
		if (slot != last)
			stop();
		last = slot;
		try {
			// A tune already playing is left alone, so calling again does not restart it.
			if (players[slot].getState() != Player.STARTED) {
				players[slot].setLoopCount(ms == -1 ? -1 : 1);
				players[slot].start();
			}
		} catch (final Exception e) {}
	}

	/** Pauses the tune, so that <code>play(-1, ...)</code> goes on from there. */
	static void pause() {
		try {
			if (last != -1 && players[last] != null)
				players[last].stop();
		} catch (final Exception e) {}
	}

	/** Stops the tune and winds it back. */
	static void stop() {
		pause();
		try {
			if (last != -1 && players[last] != null)
				players[last].setMediaTime(0);
		} catch (final Exception e) {}
	}
}
