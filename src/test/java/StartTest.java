import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLeadsToTheMainMenu() throws Exception {
		final DCLoop loop = Phone.start("memory");
		// loadGame() made the softkeys with their texts, and loadProgress() found no record: a new
		// player's progress.
		assertNotNull(loop.leftCommand);
		assertEquals("Menu", loop.leftCommand.getLabel());
		// A new player starts with five levels open.
		assertEquals(5, loop.unlockedLevels);
		assertEquals(1, GameSettings.getFlag(12));
	}

	@Test
	public void resourcesAreReadWholeWhenAStreamGivesFewBytesARead() throws Exception {
		// A phone's resource stream may give fewer bytes than asked for; here each read gives one.
		final URL[] path = { new File("target/classes").toURI().toURL(),
				Image.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent: classes load only from this path, so ResourceLoader reads through the
		// streams below.
		final ClassLoader phone = new URLClassLoader(path, null) {
			public InputStream getResourceAsStream(final String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(final byte[] b, final int off, final int len) throws IOException {
						// Each read gives at most one byte, the shortest a read that returns
						// anything can be.
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
		final Class<?> loader = phone.loadClass("ResourceLoader");
		// ResourceLoader is set up before any read, as in the game.
		loader.getMethod("initialize").invoke(null);
		// The tune that DCLoop loads into sound slot 1.
		final Object tune = loader.getMethod("readBytes", int.class).invoke(null, -2147483610);
		// The bytes must equal the whole file, so readBytes has to keep reading past short reads.
		assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/38")), (byte[]) tune);
	}
}
