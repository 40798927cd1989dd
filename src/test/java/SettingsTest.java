/*
 * Checks that a settings change takes effect at once, SOFT_LEFT undoes it, and FIRE keeps it. A
 * kept change is written to record "bsc4" and survives a restart in the same new temporary home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void backDropsChangesSelectSavesThemForTheNextStart() throws Exception {
        String home = Files.createTempDirectory("home").toString();
        Host.startToMainMenu(home);
        Host.open(2, 5);
        assertEquals(17, Host.selectedItem());
        Host.press(Host.RIGHT);
        assertFalse(GameScreen.isSoundOn());
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
        assertTrue(GameScreen.isSoundOn());

        Host.open(2, 5);
        Host.press(Host.DOWN);
        assertEquals(18, Host.selectedItem());
        // LEFT on item 18 turns vibration off. FIRE then stores 0 in byte 2 of the record.
        Host.press(Host.LEFT);
        assertFalse(GameScreen.isVibrationOn());
        Host.press(Host.FIRE);
        Host.waitForMenu(2);
        assertEquals(0, GameScreen.readRecord("bsc4", 0)[2]);

        assertEquals("menu=1 language=en sound=true vibration=false", Host.restart(home));
    }
}
