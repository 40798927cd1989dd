/** Plays the four-in-a-row game through the keys of the MIDlet running in the Host. */
final class FourPlay {

    private FourPlay() {
    }

    /** From the main menu: the options, the given changes, then start and answer the opening box. */
    static void start(int... itemThenKey) {
        Host.open(1, 4);
        for (int i = 0; i < itemThenKey.length; i += 2) {
            Host.select(itemThenKey[i]);
            Host.press(itemThenKey[i + 1]);
        }
        Host.press(Host.SOFT_RIGHT);
        // The round is ready only when the opening box, with text id 146 or above, is showing.
        Host.waitUntil(() -> Host.get("state") == 1 && (Boolean) Host.field("gameLoaded") && GameState.current == 0
                && Host.get("boxTextId") >= 146 && BSC4Midlet.isBoxShown(), 15000);
        Host.press(Host.FIRE);
        Host.waitUntil(() -> GameState.phase == 1, 3000);
    }

    static boolean humanAims() {
        return GameState.current == 1;
    }

    static void waitForAim() {
        Host.waitUntil(FourPlay::humanAims, 8000);
    }

    /** Drops the chosen kind in the column: the kind with up/down, the column with left/right. */
    static void drop(int column, int kind) {
        // Down steps through the chip kinds, and it must reach the wanted one before moving the
        // cursor.
        while (GameState.kind != kind) {
            Host.press(Host.DOWN);
        }
        while (GameState.cursor != column) {
            Host.press(GameState.cursor < column ? Host.RIGHT : Host.LEFT);
        }
        Host.press(Host.FIRE);
    }

    /** Plays the human's turns with the phone's best move and answers the boxes until the results. */
    static void playToResults() {
        long end = System.currentTimeMillis() + 120000;
        while (!(Host.get("state") == 2 && Host.get("menuId") == 11)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no end");
            }
            if (Host.get("state") == 1 && humanAims()) {
                // The human's side plays the phone's level 2 move for itself.
                drop(GameState.phoneColumn(2, GameState.turn), GameState.PLAIN);
                // This waits for the turn to pass, so the next pass of the loop cannot drop a
                // second chip.
                Host.waitUntil(() -> !humanAims() || Host.get("state") != 1, 3000);
            } else if (Host.get("state") == 1 && GameState.current == 4 && BSC4Midlet.isBoxShown()) {
                Host.press(Host.FIRE);
            } else {
                Host.pause(30);
            }
        }
        Host.waitForMenu(11);
    }

    /** Back from the results to the main menu, through the farewell screen when it shows. */
    static void backToMainMenu() {
        Host.press(Host.SOFT_LEFT);
        // After soft left comes either the farewell screen (state 4) or the main menu directly.
        Host.waitUntil(() -> Host.get("state") == 4 || Host.get("menuId") == 2, 4000);
        if (Host.get("state") == 4) {
            // The short pause lets the farewell screen take keys before fire.
            Host.pause(300);
            Host.press(Host.FIRE);
        }
        Host.waitForMenu(2);
    }
}
