/*
 * Walks the menus through the emulated phone, checking the state each pick reaches, that locked
 * entries stay put, that quick game asks first and that sound toggles. All tests share one running
 * game, so each must end back in state 7, the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Each test starts and ends in the main menu. */
public class MenuTest {
	private static DCLoop		loop;
	/**
	 * Filled by the emulator's message listener from before the game starts; read only by the
	 * more-games test.
	 */
	private static final Vector	messages	= new Vector();

	@BeforeClass
	public static void start() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(final int level, final String title, final String text, final Throwable e) {
				messages.addElement(text);
			}
		});
		loop = Phone.start("memory");
	}

	@Test
	public void menusGoWhereTheTableSaysAndBack() throws Exception {
		Phone.pick(0);
		Phone.waitFor(9);
		Phone.pick(0);
		Phone.waitFor(10);
		Phone.pick(0);
		Phone.waitFor(13);
		assertEquals(5, GameSettings.getIntParam(16));
		// Each left softkey goes back one menu, retracing 13, 10 and 9 to the main menu.
		Phone.command(loop.leftCommand);
		Phone.waitFor(10);
		Phone.command(loop.leftCommand);
		Phone.waitFor(9);
		Phone.command(loop.leftCommand);
		Phone.waitFor(7);
		Phone.pick(2);
		Phone.waitFor(11);
		Phone.pick(0);
		Phone.waitFor(26);
		assertEquals(8, GameSettings.getIntParam(15));
		assertEquals(9, GameSettings.getIntParam(17));
		Phone.command(loop.leftCommand);
		Phone.waitFor(7);
		Phone.pick(6);
		Phone.waitFor(12);
		Phone.pick(0);
		Phone.waitFor(7);
	}

	@Test
	public void lockedEntriesCannotBePicked() throws Exception {
		Phone.pick(0);
		Phone.waitFor(9);
		Phone.pick(0);
		Phone.waitFor(10);
		Phone.pick(1);
		// A locked pick changes no state, so a short sleep takes the place of waitFor before
		// checking the mode stayed at 10.
		Thread.sleep(200);
		assertEquals(10, GameSettings.getMode());
		Phone.command(loop.leftCommand);
		Phone.waitFor(9);
		Phone.command(loop.leftCommand);
		Phone.waitFor(7);
		Phone.pick(1);
		Phone.waitFor(26);
		Phone.pick(5);
		Thread.sleep(200);
		assertEquals(26, GameSettings.getMode());
		// An open level starts: the pick reaches the loop's enterLevel.
		Phone.pick(2);
		Phone.waitFor(36);
		assertEquals(2, DCLoop.levelIndex);
		assertEquals(4, loop.mode);
		Phone.quit();
	}

	@Test
	public void quickGameAsksFirst() throws Exception {
		// Answering No returns to the main menu; Phone.quickGame then asks again and answers Yes.
		Phone.pick(3);
		Phone.waitFor(22);
		Phone.softkey("No");
		Phone.waitFor(7);
		Phone.quickGame();
		assertEquals(0, DCLoop.levelIndex);
		assertEquals(4, loop.mode);
		Phone.quit();
	}

	@Test
	public void moreGamesHandsOnTheAddress() throws Exception {
		Phone.pick(4);
		Phone.waitFor(7);
		Thread.sleep(200);
		assertTrue(messages.toString(), messages.toString().indexOf("http://moregames.vendor.example/") >= 0);
	}

	@Test
	public void soundTurnsOffAndOn() throws Exception {
		Phone.pick(5);
		// Entry 5 flips int parameter 3: 1 after the first pick, 0 after the second.
		assertEquals(1, GameSettings.getIntParam(3));
		Phone.pick(5);
		assertEquals(0, GameSettings.getIntParam(3));
	}
}
