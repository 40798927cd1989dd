/*
 * Plays a fleet game against the phone with options 7 and 8 changed by RIGHT. It checks that a
 * turn fires only once the allowed number of marks is placed, and that the results menu shows the
 * salvo statistics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SalvoGameTest {

    @Test
    public void aTurnFiresOneShotPerShipAfloatAndTheFullResultsCountSalvos() {
        Host.startToMainMenu(null);
        FleetPlay.start(7, Host.RIGHT, 8, Host.RIGHT);
        assertEquals(7, SceneA.size);
        assertEquals(4, SceneA.allowed);
        // With four shots allowed, the first three FIREs only add marks and leave phase at 1.
        for (int mark = 1; mark <= 3; mark++) {
            FleetPlay.aimAt(FleetPlay.target(true));
            Host.press(Host.FIRE);
            assertEquals(mark, SceneA.markCount);
            assertEquals(1, SceneA.phase);
        }
        int shots = 0;
        FleetPlay.aimAt(FleetPlay.target(true));
        Host.press(Host.FIRE);
        // The grid is 7 by 7, so there are 49 cells. Counting the nonzero shots on grid 1 after
        // the fourth FIRE must give the four allowed shots.
        for (int cell = 0; cell < 49; cell++) {
            shots += SceneA.shots[1][cell] != 0 ? 1 : 0;
        }
        assertEquals(4, shots);
        assertEquals(1, BSC4Midlet.getStat(0, 5));

        FleetPlay.playToResults();
        assertArrayEquals((int[]) Host.field("salvoResultsMenu"), (int[]) Host.field("menuItems"));
        int salvos = BSC4Midlet.getStat(0, 5);
        assertEquals(11, BSC4Midlet.getStat(0, 1));
        Host.setupItem(36);
        assertEquals("4", Host.field("leftValue").toString());
        Host.setupItem(37);
        assertEquals(String.valueOf(salvos), Host.field("leftValue").toString());
        Host.setupItem(38);
        assertEquals("4", Host.field("leftValue").toString());
        // The opponent's stat 5 is one less than the player's.
        assertEquals(salvos - 1, BSC4Midlet.getStat(1, 5));
    }
}
