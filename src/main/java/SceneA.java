// Stand-in until the fleet game (mode 0) lands: only the members the shell calls, doing nothing.
public final class SceneA {

    public static void load() {
    }

    public static void unload() {
    }

    public static void update() {
    }

    public static void draw() {
    }

    public static void onBoxStep() {
    }
}
