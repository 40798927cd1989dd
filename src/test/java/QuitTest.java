/*
 * Walks the quit menu. FIRE on the preselected item 29 returns to the main menu. Item 28 leads to
 * state 4 with a splash image, which holds until FIRE is pressed; then GameMidlet.display becomes
 * null and the state becomes 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    @Test
    public void noReturnsYesShowsTheSplashAndEnds() {
        Host.startToMainMenu(null);
        Host.open(5, 9);
        assertEquals(29, Host.selectedItem());
        Host.press(Host.FIRE);
        Host.open(5, 9);
        Host.press(Host.DOWN);
        assertEquals(28, Host.selectedItem());
        Host.press(Host.FIRE);
        Host.waitUntil(() -> Host.get("state") == 4, 2000);
        assertNotNull(Host.field("splashImage"));
        // After 500 ms the state is still 4, so the splash does not end by itself in that time.
        Host.pause(500);
        assertEquals(4, Host.get("state"));
        assertNotNull(GameMidlet.display);
        Host.press(Host.FIRE);
        Host.waitUntil(() -> GameMidlet.display == null, 3000);
        assertEquals(3, Host.get("state"));
    }
}
