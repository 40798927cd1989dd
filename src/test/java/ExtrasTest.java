/*
 * Checks the extras entry of the main menu and what it hands to the platform. The class setup
 * places a dynamic proxy in front of the emulator that records each platformRequest address in the
 * shared list before passing every call on to the real host. The first test reads the menu's
 * private position field by reflection. The second runs another JVM with a file ahead of the
 * classpath.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ExtrasTest {

    /** The addresses the host was asked to handle. */
    private static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
    }

    private static int place() throws Exception {
        java.lang.reflect.Field f = ExtrasMenu.class.getDeclaredField("current");
        f.setAccessible(true);
        return f.getInt(ExtrasMenu.getMenu());
    }

    @Test
    public void theEntryOpensBrowsesRoundHandsOnTheAddressAndGoesBack() throws Exception {
        assertEquals(60, ((int[]) Host.field("mainMenu"))[3]);
        Host.open(60, 15);
        assertEquals(0, place());
        assertEquals(0, GameScreen.getCommand(1));
        assertEquals(1, GameScreen.getCommand(0));
        // From place 0, left wraps round to place 2 and right wraps back to 0.
        Host.press(Host.LEFT);
        assertEquals(2, place());
        Host.press(Host.RIGHT);
        assertEquals(0, place());
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.press(Host.SOFT_RIGHT);
        // One step right, then both the fire key and the right soft key hand on that place's
        // address, so two identical requests arrive.
        assertEquals(2, requests.size());
        assertEquals("http://localhost/extras/streets", requests.get(0));
        assertEquals(requests.get(0), requests.get(1));

        // Back on the main menu, the soft keys must not reach the host, so the count stays at two.
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu(2);
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, requests.size());
    }

    @Test
    public void withoutEntriesTheMainMenuHidesExtras() throws Exception {
        // A moregames file holding only a newline, found first on the child JVM's classpath, makes
        // slot 3 of the main menu hold 50 instead of the 60 checked above.
        File folder = Files.createTempDirectory("cp").toFile();
        Files.write(new File(folder, "moregames").toPath(), new byte[] {'\n'});
        assertEquals("menu=2 extras=50", Host.restartWith(folder.getPath()));
    }
}
