// Stand-in until the extras screen lands: only the members the shell calls; it lists nothing.
public final class ExtrasMenu {

    private static ExtrasMenu menu;

    public static void init() {
        menu = new ExtrasMenu();
    }

    public static void shutdown() {
        menu = null;
    }

    public static ExtrasMenu getMenu() {
        return menu;
    }

    public boolean isAvailable() {
        return false;
    }

    public int handleCommand(int command) {
        return 0;
    }

    public static void open() {
    }

    public static void update() {
    }

    public static void draw() {
    }
}
