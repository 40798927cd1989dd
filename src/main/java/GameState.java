// Stand-in until the four-in-a-row game (mode 1) lands: only the members the shell calls, doing nothing.
public final class GameState {

    public static int level;
    public static int phase;
    public static int current;

    public static void load() {
    }

    public static void unload() {
    }

    public static void update() {
    }

    public static void draw() {
    }

    public static void startStandard() {
    }

    public static void startAlternate() {
    }
}
