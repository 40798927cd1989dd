/*
 * Opens the help and about menus from the main menu. It checks help paging, key-hold scrolling and
 * moving between help menus 6 and 7, then the about text. Each test leaves with SOFT_LEFT back to
 * menu 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
    }

    @Test
    public void helpTurnsPagesScrollsAndSwitchesGames() {
        Host.open(3, 6);
        assertEquals(19, Host.selectedItem());
        assertEquals(5, GameScreen.getCommand(1));
        assertEquals(0, Host.get("helpPage"));
        assertFalse(BSC4Midlet.scrollBarVisible);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(1, Host.get("helpPage"));
        assertTrue(BSC4Midlet.scrollBarVisible);
        // Holding DOWN for 500 ms has to scroll the page at least a little.
        Host.hold(Host.DOWN, 500);
        int offset = Host.get("scrollOffset");
        assertTrue(offset > 0);
        Host.hold(Host.DOWN, 5000);
        int end = Host.get("scrollOffset");
        assertTrue(end > offset);
        // scrollOffset keeps 16 fraction bits. After a long hold its whole part equals content
        // height minus view height, which is the furthest the page can scroll.
        assertEquals(Host.get("scrollContentHeight") - Host.get("scrollHeight"), end >> 16);
        Host.hold(Host.UP, 5000);
        assertEquals(0, Host.get("scrollOffset"));
        // Starting from page 1, six more presses wrap helpPage back to 0, so help has seven pages.
        for (int page = 2; page <= 7; page++) {
            Host.press(Host.SOFT_RIGHT);
        }
        assertEquals(0, Host.get("helpPage"));

        // RIGHT and LEFT switch between help menus 7 and 6, and the page starts again at 0.
        Host.press(Host.RIGHT);
        Host.waitForMenu(7);
        assertEquals(0, Host.get("helpPage"));
        Host.press(Host.LEFT);
        Host.waitForMenu(6);
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
    }

    @Test
    public void aboutShowsTheVersionOfTheDescriptor() {
        Host.open(4, 8);
        String about = Host.field("aboutText").toString();
        // The about text starts with text 87 in the current language and ends with the version
        // string.
        assertTrue(about, about.startsWith(CharCodec.getText(87, null).toString()));
        assertTrue(about, about.endsWith("Version 1.0.0"));
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
    }
}
