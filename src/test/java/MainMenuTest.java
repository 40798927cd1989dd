/*
 * Checks main-menu behaviour of the running midlet: pausing and resuming it through the emulator's
 * MIDletAccess, how UP and DOWN move the selection, and how the fleet and four-in-a-row option
 * menus change values, reset them and go back. The host is started once, with no home directory.
 * Each test first waits for menu 2 and returns to it before ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
    }

    @Test
    public void whileThePhonePausesTheMidletNoFrameRunsAndTheSoundIsOff() throws Exception {
        Host.waitForMenu(2);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        // Pauses the midlet the way the phone would.
        phone.pauseApp();
        // The first 100 ms lets any frame that is already running finish. If stateElapsed has not
        // moved 600 ms later, no frame ran during the pause.
        Host.pause(100);
        int elapsed = Host.get("stateElapsed");
        Host.pause(600);
        assertEquals(elapsed, Host.get("stateElapsed"));
        assertFalse(GameScreen.isSoundOn());
        phone.startApp();
        // After startApp, frames must resume within 2 s, which shows as a rise in the elapsed
        // counter.
        Host.waitUntil(() -> Host.get("stateElapsed") > elapsed, 2000);
        assertTrue(GameScreen.isSoundOn());
    }

    @Test
    public void selectionSkipsHiddenItemsAndFleetOptionsChangeResetAndGoBack() {
        Host.waitForMenu(2);
        assertEquals(0, Host.selectedItem());
        Host.press(Host.DOWN);
        assertEquals(1, Host.selectedItem());
        Host.press(Host.DOWN);
        // Selection follows the order of the menu's items, not their ids, so item 60 comes between
        // items 1 and 2.
        assertEquals(60, Host.selectedItem());
        Host.press(Host.DOWN);
        assertEquals(2, Host.selectedItem());
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        assertEquals(0, Host.selectedItem());

        // The fleet options menu preselects item 6, whose opponent option starts at 1.
        Host.press(Host.FIRE);
        Host.waitForMenu(3);
        assertEquals(6, Host.selectedItem());
        assertEquals(1, Host.get("fleetOpponentOption"));
        // against the phone its commander (item 10) is drawn at random, so it is skipped
        for (int item : new int[] {7, 8, 9, 16, 6}) {
            Host.press(Host.DOWN);
            assertEquals(item, Host.selectedItem());
        }
        // RIGHT on item 6 changes the opponent option to 0. After that, item 10 can be selected,
        // which it could not be in the loop above.
        Host.press(Host.RIGHT);
        assertEquals(0, Host.get("fleetOpponentOption"));
        Host.select(7);
        Host.press(Host.RIGHT);
        assertEquals(1, Host.get("fleetGameOption"));
        Host.select(8);
        Host.press(Host.RIGHT);
        assertEquals(0, Host.get("salvoGridOption"));
        Host.select(9);
        Host.press(Host.LEFT);
        assertEquals(0, Host.get("firstCommanderOption"));
        Host.select(10);
        Host.press(Host.RIGHT);
        assertEquals(1, Host.get("secondCommanderOption"));

        // FIRE on item 16 puts back each of the five options changed above. For example,
        // firstCommanderOption goes from 0 back to 1.
        Host.select(16);
        Host.press(Host.FIRE);
        assertEquals(1, Host.get("fleetOpponentOption"));
        assertEquals(0, Host.get("fleetGameOption"));
        assertEquals(1, Host.get("salvoGridOption"));
        assertEquals(1, Host.get("firstCommanderOption"));
        assertEquals(0, Host.get("secondCommanderOption"));
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
    }

    @Test
    public void fourInARowOptionsHideWhatDoesNotApply() {
        Host.open(1, 4);
        // against the phone: its level (13) shows, player 2's chip (15) and power chips (26) are skipped
        for (int item : new int[] {12, 13, 14, 16, 11}) {
            Host.press(Host.DOWN);
            assertEquals(item, Host.selectedItem());
        }
        // The loop wrapped the selection back to item 11. RIGHT here changes the opponent, so
        // items 26 and 15 now appear after 12 and 14.
        Host.press(Host.RIGHT);
        Host.select(12);
        Host.press(Host.RIGHT);
        Host.select(11);
        for (int item : new int[] {12, 26, 14, 15}) {
            Host.press(Host.DOWN);
            assertEquals(item, Host.selectedItem());
        }
        // RIGHT on item 15 changes only the second chip option, to 0. The first chip option stays
        // 1.
        Host.press(Host.RIGHT);
        assertEquals(0, Host.get("secondChipOption"));
        assertEquals(1, Host.get("firstChipOption"));
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
    }
}
