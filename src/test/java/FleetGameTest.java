/*
 * Plays one fleet game on the 6-cell grid through the keys against the phone, first checking a
 * refused repeat shot and then the results. The method order is fixed because the second test
 * finishes the game the first one starts. Its stat totals therefore include the first test's miss.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleetGameTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
    }

    @Test
    public void a_aCellAlreadyFiredAtIsRefusedAndTheTurnGoesOn() {
        FleetPlay.start();
        assertEquals(6, SceneA.size);
        assertEquals(5, GameScreen.getCommand(0));
        assertEquals(2, GameScreen.getCommand(1));
        int water = FleetPlay.target(false);
        FleetPlay.aimAt(water);
        Host.press(Host.FIRE);
        assertEquals(SceneA.MISS, SceneA.shots[1][water]);
        assertEquals(1, BSC4Midlet.getStat(0, 2));
        FleetPlay.waitForAim();
        assertEquals(0, SceneA.turn);
        assertEquals(1, BSC4Midlet.getStat(1, 1) + BSC4Midlet.getStat(1, 2));
        // A second shot at the same water must leave the phase, the turn and the miss count
        // unchanged; the pause gives a turn change time to show.
        FleetPlay.aimAt(water);
        Host.press(Host.FIRE);
        Host.pause(300);
        assertEquals(1, SceneA.phase);
        assertEquals(0, SceneA.turn);
        assertEquals(1, BSC4Midlet.getStat(0, 2));
    }

    @Test
    public void b_aClassicGameAgainstThePhoneEndsInTheResults() {
        FleetPlay.playToResults();
        assertEquals(0, SceneA.winner);
        assertArrayEquals((int[]) Host.field("fleetResultsMenu"), (int[]) Host.field("menuItems"));
        assertEquals(1, BSC4Midlet.getStat(0, 0));
        assertEquals(0, BSC4Midlet.getStat(1, 0));
        // Seven hits sink this fleet, and the human's eight counted shots drew seven phone shots,
        // one after each but the winning one.
        assertEquals(7, BSC4Midlet.getStat(0, 1));
        assertEquals(1, BSC4Midlet.getStat(0, 2));
        assertEquals(7, BSC4Midlet.getStat(1, 1) + BSC4Midlet.getStat(1, 2));
        Host.setupItem(33);
        // 7 hits out of 8 shots is 87.5, shown as 87%.
        assertEquals("87%", Host.field("leftValue").toString());
        assertTrue(Host.field("rightValue").toString().endsWith("%"));
        Host.setupItem(30);
        assertEquals(102, Host.get("itemText"));
    }
}
