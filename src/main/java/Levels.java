/** The level table, and the progress that opens the level sets. */
final class Levels {
	/** The highest open level set, drawn behind the menus. */
	static int		openSet;
	/** A progress value, cleared with the progress and saved with it. */
	static int		progress;
	/** Length in pixels and number of obstacles of each of the 15 levels. */
	static int[]	lengths;
	static int[]	obstacles;

	/** Builds the level table: each level is longer and has one obstacle more than the last. */
	static void build() {
		lengths = new int[15];
		obstacles = new int[15];
		for (int i = 0; i < 15; i++) {
			obstacles[i] = 3 + i;
			// Level i has 3 + i obstacles and 300 + 150 per obstacle pixels. Level 0 is 750 pixels
			// with 3 obstacles; level 14 is 2850 pixels with 17.
			lengths[i] = 300 + 150 * obstacles[i];
		}
	}
}
