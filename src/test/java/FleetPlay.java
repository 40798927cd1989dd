/** Plays the fleet game through the keys of the MIDlet running in the Host. */
final class FleetPlay {

    private FleetPlay() {
    }

    /** From the main menu: the fleet options, the given changes, then start and wait for the first turn. */
    static void start(int... itemThenKey) {
        Host.open(0, 3);
        for (int i = 0; i < itemThenKey.length; i += 2) {
            Host.select(itemThenKey[i]);
            Host.press(itemThenKey[i + 1]);
        }
        Host.press(Host.SOFT_RIGHT);
        // Phase 0 or 1: the game may open on a box or go straight to aiming.
        Host.waitUntil(() -> Host.get("state") == 1 && (Boolean) Host.field("gameLoaded")
                && (SceneA.phase == 0 || SceneA.phase == 1), 8000);
    }

    static void waitForAim() {
        Host.waitUntil(() -> SceneA.phase == 1, 10000);
    }

    static void aimAt(int cell) {
        // The column is matched first and then the row, each key press moving the cursor one cell.
        while (SceneA.cursor % SceneA.size != cell % SceneA.size) {
            Host.press(SceneA.cursor % SceneA.size < cell % SceneA.size ? Host.RIGHT : Host.LEFT);
        }
        while (SceneA.cursor / SceneA.size != cell / SceneA.size) {
            Host.press(SceneA.cursor / SceneA.size < cell / SceneA.size ? Host.DOWN : Host.UP);
        }
    }

    /** A cell of the grid on screen not fired at nor marked, on a ship when ships is true. */
    static int target(boolean ship) {
        for (int cell = 0; cell < SceneA.size * SceneA.size; cell++) {
            boolean marked = false;
            for (int i = 0; i < SceneA.markCount; i++) {
                // Marked cells are skipped as well as cells already fired at.
                marked |= SceneA.marks[i] == cell;
            }
            if (!marked && SceneA.shots[SceneA.shown][cell] == 0 && (SceneA.ships[SceneA.shown][cell] != 0) == ship) {
                return cell;
            }
        }
        // Returns -1 when no cell fits.
        return -1;
    }

    /** Fires at ships, takes the phone and skips the boxes until the results menu shows. */
    static void playToResults() {
        // Two minutes in all, past which the loop fails rather than spinning.
        long end = System.currentTimeMillis() + 120000;
        while (!(Host.get("state") == 2 && Host.get("menuId") == 10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no end");
            }
            int phase = SceneA.phase;
            // While the phone has the turn, the keys are left alone.
            if (Host.get("state") == 1 && phase == 1 && !(SceneA.turn == 1 && SceneA.againstPhone())) {
                // Ship cells come first. When none is left, water is used so that the turn still
                // ends.
                aimAt(target(true) >= 0 ? target(true) : target(false));
                Host.press(Host.FIRE);
            } else if (Host.get("state") == 1 && (phase == 0 || phase == 3 || phase == 5) && BSC4Midlet.isBoxShown()) {
                Host.press(Host.FIRE);
            } else {
                Host.pause(30);
            }
        }
        Host.waitForMenu(10);
    }
}
