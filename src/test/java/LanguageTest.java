/*
 * Drives the game through the host with the phone locale set to fr-FR and checks which language
 * entry the first start preselects, what it writes to record "bsc4", which texts appear and what a
 * restart reports. The host is started once in a new temporary home directory. NAME_ASCENDING runs
 * test a before test b, so b begins from the French setting that a saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    private static String home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("home").toString();
        // The locale is set before Host.start so that the start can read it.
        System.setProperty("microedition.locale", "fr-FR");
        Host.start(home);
    }

    /**
     * Returns the text with this id, as a String, in whatever language is current.
     */
    private static String text(int id) {
        return CharCodec.getText(id, null).toString();
    }

    @Test
    public void a_firstStartOffersThePhoneLanguageAndTheNextStartKeepsIt() throws Exception {
        Host.waitUntil(() -> Host.get("state") == 2 && Host.get("menuId") == 0, 5000);
        assertEquals(3, Host.get("menuSelection"));
        assertEquals(53, ((int[]) Host.field("menuItems"))[0]);
        assertEquals(5, ((int[]) Host.field("menuItems")).length);
        Host.press(Host.DOWN);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitUntil(() -> Host.get("state") == 0, 2000);
        assertEquals(3, GameScreen.readRecord("bsc4", 0)[0]);
        Host.waitUntil(() -> Host.get("state") == 2 && Host.get("menuId") == 1, 9000);
        assertEquals("Son", text(10));
        Host.press(Host.FIRE);
        Host.waitForMenu(2);
        assertEquals("Réglages", text(8));

        // Restarting in the same home reports the stored settings, so this shows the French choice
        // was kept.
        assertEquals("menu=1 language=fr-fr sound=true vibration=true", Host.restart(home));
    }

    @Test
    public void b_settingsSwitchAllTextsAtOnceSelectKeepsBackDrops() throws Exception {
        Host.open(2, 5);
        Host.select(52);
        // RIGHT on item 52 switches every text at once, including the about text. SOFT_LEFT then
        // drops the change, so text 8 is back in French.
        Host.press(Host.RIGHT);
        assertEquals("Impostazioni", text(8));
        assertTrue(Host.field("aboutText").toString().endsWith("Versione 1.0.0"));
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
        assertEquals("Réglages", text(8));

        Host.open(2, 5);
        Host.select(52);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals("Einstellungen", text(8));
        // FIRE keeps the choice, and the restart reports language=de.
        Host.press(Host.FIRE);
        Host.waitForMenu(2);
        assertEquals("menu=1 language=de sound=true vibration=true", Host.restart(home));
    }
}
