import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test's JVM, on the 240x320
 * device, as the README's start command runs it in a window. Keys go to the game's canvas.
 */
final class Host {

    /**
     * These are the negative key codes that the game canvas takes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Host() {
    }

    /** Starts the MIDlet; with a home folder its record store is kept in files there. */
    static void start(String home) {
        // Without a home the record store lives in memory and nothing survives between starts.
        // With one, user.home points the file store there.
        String rms = "memory";
        if (home != null) {
            System.setProperty("user.home", home);
            rms = "file";
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", rms,
                "--appclassloader", "system", "BSC4Midlet", "--propertiesjad", "target/jad/bsc4.jad"});
    }

    /** Starts the MIDlet and answers the sound menu, leaving the main menu ready for keys. */
    static void startToMainMenu(String home) {
        start(home);
        // This expects a first start, since the language menu comes before menu 1.
        chooseLanguage();
        waitUntil(() -> get("state") == 2 && get("menuId") == 1, 15000);
        press(FIRE);
        waitForMenu(2);
    }

    /** On a first start the language menu comes first: select takes the language preselected. */
    static void chooseLanguage() {
        waitUntil(() -> get("state") == 2 && get("menuId") == 0, 5000);
        press(FIRE);
    }

    /** Waits for the menu, then for two frames, so that its soft keys are set too. */
    static void waitForMenu(int menu) {
        waitUntil(() -> get("menuId") == menu && get("menuTransition") == -1, 6000);
        pause(60);
    }

    static void waitUntil(BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + get("state") + ", menu " + get("menuId")
                        + ", fleet step " + SceneA.phase + ", round step " + GameState.current + ", loaded "
                        + field("gameLoaded") + ", box " + get("boxPhase") + ", sub " + get("subState") + ", pending "
                        + get("pendingState") + "/" + get("pendingAction") + ", loading " + field("loading"));
            }
            // The condition is polled every 20 ms.
            pause(20);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure.
            throw new AssertionError(e);
        }
    }

    static void press(int keyCode) {
        // A press is a 60 ms hold.
        hold(keyCode, 60);
    }

    static void hold(int keyCode, int ms) {
        // Keys are fed straight to the canvas from the test thread.
        GameScreen.canvas.keyPressed(keyCode);
        pause(ms);
        GameScreen.canvas.keyReleased(keyCode);
        // The 80 ms after release keeps two presses from running together.
        pause(80);
    }

    /** From the main menu, selects the item and waits for the menu it opens. */
    static void open(int item, int menu) {
        waitForMenu(2);
        select(item);
        press(FIRE);
        waitForMenu(menu);
    }

    /** In play: the pause menu, its main menu entry and yes, back to the main menu. */
    static void leaveGame(int pauseMenu) {
        press(SOFT_RIGHT);
        waitForMenu(pauseMenu);
        // Item 25 of the pause menu leads to confirm menu 14, where down selects yes.
        select(25);
        press(FIRE);
        waitForMenu(14);
        press(DOWN);
        press(FIRE);
        waitUntil(() -> get("state") == 2, 3000);
        waitForMenu(2);
    }

    /** Presses down until the selected item of the menu is the given one. */
    static void select(int item) {
        // This gives up after 20 presses.
        for (int i = 0; i < 20 && selectedItem() != item; i++) {
            press(DOWN);
        }
        if (selectedItem() != item) {
            throw new AssertionError("item " + item + " not reached");
        }
    }

    static int selectedItem() {
        return ((int[]) field("menuItems"))[get("menuSelection")];
    }

    /** What the menu shows for an item: itemText, itemValue, leftValue and rightValue. */
    static synchronized void setupItem(int item) {
        try {
            java.lang.reflect.Method m = BSC4Midlet.class.getDeclaredMethod("setupItem", int.class);
            m.setAccessible(true);
            m.invoke(null, item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name) {
        // Only for Integer fields; any other type throws ClassCastException.
        return ((Integer) field(name)).intValue();
    }

    static Object field(String name) {
        try {
            Field f = BSC4Midlet.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A second start in a JVM of its own: prints what the sound menu shows, or with "extras"
     * what the main menu's extras slot holds, then ends.
     */
    public static void main(String[] args) {
        // With any argument the child reports slot 3 of the main menu and exits.
        if (args.length > 0) {
            startToMainMenu(null);
            System.out.println("menu=2 extras=" + ((int[]) field("mainMenu"))[3]);
            System.exit(0);
        }
        // The home comes from the -Duser.home that run passes, so a file store is used.
        start(System.getProperty("user.home"));
        waitUntil(() -> get("state") == 2 && get("menuId") == 1, 15000);
        System.out.println("menu=1 language=" + CharCodec.getText(1, null) + " sound=" + GameScreen.isSoundOn()
                + " vibration=" + GameScreen.isVibrationOn());
        System.exit(0);
    }

    /** Runs main in another JVM with the given home and returns its last line. */
    static String restart(String home) throws Exception {
        return run(home, "");
    }

    /** Runs main("extras") in another JVM whose classpath starts with the given folder. */
    static String restartWith(String classpathFirst) throws Exception {
        // The folder comes ahead of the normal classpath, so its files are found first.
        return run(System.getProperty("user.home"), classpathFirst + java.io.File.pathSeparator, "extras");
    }

    private static String run(String home, String classpathFirst, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", classpathFirst + System.getProperty("java.class.path"), "Host"));
        command.addAll(java.util.Arrays.asList(args));
        // Error output is merged in so that the one reader drains both streams.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        String line;
        String last = null;
        while ((line = in.readLine()) != null) {
            // Only the last line starting with "menu=" is kept, and null is returned when none
            // appears.
            if (line.startsWith("menu=")) {
                last = line;
            }
        }
        // The wait comes after the output is read to the end, so the child never blocks on a full
        // pipe.
        p.waitFor();
        return last;
    }
}
