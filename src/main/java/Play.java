import java.util.Random;

/**
 * Play: a ball rolls along the level, held back with left and pushed on with right; fire jumps.
 * Each obstacle hit costs health, at none the level is lost, and at its end it is won.
 */
final class Play {
	/** Left and right held. */
	boolean						leftHeld;
	boolean						rightHeld;
	/** Fire pressed; taken when used. */
	boolean						firePressed;
	/** How far the ball has rolled. */
	static int					distance;
	/** Height of the ball above the ground, and its speed upwards. */
	int							height;
	private int					rise;
	/** Health left in this level. */
	int							health;
	/** The next obstacle to pass. */
	private int					next;
	private boolean				running;
	private final DCLoop		loop;
	private static final Random	generator	= new Random();

	Play(final DCLoop loop) {
		this.loop = loop;
	}

	/** A random number from 0 to n - 1. */
	static int random(final int n) {
		// The unsigned shift clears the sign bit, so the result is never negative. n must be above
		// 0.
		return (generator.nextInt() >>> 1) % n;
	}

	/** Starts the level: health is carried on in a career, full otherwise. */
	void start() {
		running = true;
		distance = 0;
		height = 0;
		rise = 0;
		next = 0;
		firePressed = false;
		// In a career (mode 3) the health left from the last level carries on. Otherwise, or once
		// it is gone, the level starts at 2.
		health = loop.mode == 3 && loop.hp > 0 ? loop.hp : 2;
	}

	/** Clears the level: none runs. */
	void clear() {
		running = false;
	}

	/** Pauses: during play the pause menu opens. */
	void pause() {
		if (GameSettings.getMode() == 36)
			loop.nextAction = 2;
	}

	/** Moves play on by one frame; true once, when the level is over. */
	boolean update(final int step, final int i) {
		if (!running || GameSettings.getMode() != 36)
			return false;
		// A first-time hint at the start; play waits while a message box is open over it.
		if (distance == 0)
			loop.showHint(32, 1);
		if (!loop.needsRefresh && !ScreenView.boxOpen)
			roll();
		if (!loop.needsRefresh)
			return false;
		running = false;
		end(loop.allowRetry);
		return true;
	}

	private void roll() {
		// Right wins over left: 8 pixels per frame with right, 2 with left, 5 with neither.
		distance += rightHeld ? 8 : leftHeld ? 2 : 5;
		if (firePressed) {
			firePressed = false;
			// A jump starts only on the ground. Rise drops by 1 each frame, so the height goes 9,
			// 17, 24 and so on, peaking at 45.
			if (height == 0)
				rise = 9;
		}
		height = Math.max(0, height + rise);
		rise = height == 0 ? 0 : rise - 1;
		final int[] obstacles = Scene.obstacles;
		final int count = Levels.obstacles[DCLoop.levelIndex];
		// An obstacle counts as passed once it is 10 behind the ball. It scores 100 only if it was
		// not hit.
		for (; next < count && obstacles[next] < distance - 10; next++)
			if (Scene.hitObstacle != next)
				loop.score += 100;
		// A hit comes within 10 ahead when below height 14. Since hitObstacle is set to this
		// obstacle, each one costs at most one health.
		if (next < count && obstacles[next] - distance < 10 && height < 14 && Scene.hitObstacle != next) {
			Scene.hitObstacle = next;
			health--;
		}
		if (Scene.item >= 0 && Math.abs(Scene.item - distance) < 10 && height < 14) {
			Scene.item = -1;
			loop.score += 250;
			loop.showItemMessage(DCLoop.levelIndex / 5);
		}
		// update() later hands allowRetry to end() as "won": false when health is gone, true at
		// the level's length.
		if (health == 0)
			loop.setAllowRetry(false);
		else if (distance >= Levels.lengths[DCLoop.levelIndex])
			loop.setAllowRetry(true);
	}

	/** Books the level's end: players' points, and in a career its progress. */
	private void end(final boolean won) {
		final int level = DCLoop.levelIndex;
		if (loop.mode == 8)
			DCLoop.counters[DCLoop.counterIndex] = loop.score;
		if (loop.mode == 3 && won) {
			DCLoop.stats[level / 5] += loop.score;
			loop.hp = health;
			// Levels come in groups of 5 (level / 5). Winning any but a group's last level moves
			// the career on by one stage.
			if (level % 5 != 4)
				loop.stageOffset++;
			else if (level < 10 && 2 - GameSettings.getFlag(16) == level / 5) {
				// The last level of the newest open group opens the next group.
				loop.unlockedLevels += 5;
				GameSettings.setFlag(16, GameSettings.getFlag(16) - 1);
				Levels.openSet = Math.max(Levels.openSet, level / 5 + 1);
			}
		} else if (loop.mode == 3) {
			// A lost career level restores health to 2 and counts one more retry.
			loop.hp = 2;
			DCLoop.lifeCount++;
		}
		loop.resultHealth = loop.hp;
		loop.resultRetries = DCLoop.lifeCount;
	}
}
