/*
 * Plays a two-player fleet game on one phone, with the tests run in name order against one running
 * game. Test a plays one shot per player. Test b pauses and resumes the next turn, then leaves the
 * game from menu 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerFleetTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
    }

    @Test
    public void a_thePhoneIsPassedAndEachSeesOnlyTheOtherGridAsFiredAt() {
        FleetPlay.start(6, Host.RIGHT);
        assertFalse(SceneA.againstPhone());
        for (int player = 0; player < 2; player++) {
            final int turn = player;
            // Each turn starts in phase 0 with a box shown, which FIRE dismisses before aiming.
            Host.waitUntil(() -> SceneA.phase == 0 && SceneA.turn == turn && BSC4Midlet.isBoxShown(), 8000);
            Host.press(Host.FIRE);
            FleetPlay.waitForAim();
            assertEquals(player, SceneA.turn);
            // The player aims at the other player's grid, and that grid takes the shot.
            assertEquals(1 - player, SceneA.shown);
            int cell = FleetPlay.target(true);
            FleetPlay.aimAt(cell);
            Host.press(Host.FIRE);
            assertTrue(SceneA.shots[1 - player][cell] != 0);
        }
        // Ends on player 0's next turn, which is where test b picks up.
        Host.waitUntil(() -> SceneA.phase == 0 && SceneA.turn == 0, 8000);
    }

    @Test
    public void b_pauseResumesTheSameGameAndMainMenuLeavesIt() {
        Host.press(Host.FIRE);
        FleetPlay.waitForAim();
        Host.press(Host.RIGHT);
        int cursor = SceneA.cursor;
        // The grid is copied so that the resumed game can be compared with it.
        byte[] shots = SceneA.shots[1].clone();
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu(12);
        assertEquals(0, Host.get("subState"));
        Host.press(Host.FIRE);
        Host.waitUntil(() -> Host.get("subState") == -1, 3000);
        Host.pause(200);
        assertEquals(1, SceneA.phase);
        assertEquals(cursor, SceneA.cursor);
        assertEquals(java.util.Arrays.toString(shots), java.util.Arrays.toString(SceneA.shots[1]));
        assertEquals(5, GameScreen.getCommand(0));
        assertEquals(2, GameScreen.getCommand(1));

        Host.leaveGame(12);
        // Leaving the game clears sprite 14.
        assertNull(BSC4Midlet.sprites[14]);
    }
}
