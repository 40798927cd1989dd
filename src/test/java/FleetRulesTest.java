/*
 * Checks the fleet rules by calling SceneA's static methods directly: ship placement for each grid
 * side, shot results, the win, the salvo variant and where the phone aims. Each test builds a
 * fresh game with newGame after the opponent and variant fields are reset. The stats belong to the
 * running MIDlet and build up across tests, so each test reads them before acting and compares the
 * differences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fleet game's rules, on SceneA's own code, with the texts and the box of a running MIDlet. */
public class FleetRulesTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
        BSC4Midlet.openBox();
    }

    @Before
    public void classicAgainstThePhone() {
        BSC4Midlet.opponent = 3;
        BSC4Midlet.gameVariant = 4;
    }

    /**
     * Ship s is stored as s + 1 in the grid, and water as 0.
     */
    private static int cellsOf(int player, int ship) {
        int count = 0;
        for (int cell = 0; cell < SceneA.size * SceneA.size; cell++) {
            count += SceneA.ships[player][cell] == ship + 1 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fleetsArePlacedWholeInLinesWithoutOverlapAndGrowWithTheGrid() {
        int previous = 0;
        for (int side = 6; side <= 9; side++) {
            SceneA.newGame(side);
            int cells = 0;
            for (int length : SceneA.FLEETS[side - 6]) {
                cells += length;
            }
            assertTrue(cells > previous);
            previous = cells;
            for (int p = 0; p < 2; p++) {
                for (int s = 0; s < SceneA.fleetCount; s++) {
                    assertEquals(SceneA.FLEETS[side - 6][s], cellsOf(p, s));
                    int first = -1;
                    int last = -1;
                    for (int cell = 0; cell < side * side; cell++) {
                        if (SceneA.ships[p][cell] == s + 1) {
                            last = cell;
                            first = first < 0 ? cell : first;
                        }
                    }
                    int length = SceneA.FLEETS[side - 6][s];
                    // The exact cell count is checked above. A ship then lies across when its
                    // first and last cells are length - 1 apart in one row, and down when they are
                    // (length - 1) * side apart. A length 3 ship starting at cell 8 on side 6 ends
                    // at 10 or at 20.
                    boolean across = last - first == length - 1 && first / side == last / side;
                    boolean down = last - first == (length - 1) * side;
                    assertTrue(across || down);
                }
            }
        }
    }

    @Test
    public void shotsMissHitSinkAndAreRefusedTwice() {
        SceneA.newGame(6);
        int water = 0;
        // Index 1 is the grid being fired at, so this finds player 1's first cell without a ship.
        while (SceneA.ships[1][water] != 0) {
            water++;
        }
        assertEquals(SceneA.MISS, SceneA.fire(1, water));
        assertEquals(SceneA.REFUSED, SceneA.fire(1, water));
        int afloat = SceneA.afloat(1);
        int result = 0;
        int hit = -1;
        for (int cell = 0; cell < 36; cell++) {
            if (SceneA.ships[1][cell] == 1) {
                // Every shot at ship 1 before its last cell must report a hit; only the last one
                // reports sunk.
                assertTrue(result == 0 || result == SceneA.HIT);
                result = SceneA.fire(1, cell);
                hit = cell;
            }
        }
        assertEquals(SceneA.SUNK, result);
        assertEquals(SceneA.REFUSED, SceneA.fire(1, hit));
        assertEquals(afloat - 1, SceneA.afloat(1));
    }

    @Test
    public void theLastShipSunkWinsAndCountsTheStats() {
        SceneA.newGame(6);
        int won = BSC4Midlet.getStat(0, 0);
        int hits = BSC4Midlet.getStat(0, 1);
        int misses = BSC4Midlet.getStat(0, 2);
        int[] cell = new int[1];
        for (int c = 0; c < 36; c++) {
            if (SceneA.ships[1][c] != 0) {
                cell[0] = c;
                // Player 0 fires a one-cell volley at each of player 1's ship cells in turn, so it
                // never misses. Side 6 holds seven ship cells, hence hits + 7.
                SceneA.volley(0, cell, 1);
            }
        }
        assertEquals(0, SceneA.winner);
        assertEquals(0, SceneA.afloat(1));
        assertEquals(won + 1, BSC4Midlet.getStat(0, 0));
        assertEquals(hits + 7, BSC4Midlet.getStat(0, 1));
        assertEquals(misses, BSC4Midlet.getStat(0, 2));
    }

    @Test
    public void aSalvoHasOneShotPerShipAfloatAndCountsItsStats() {
        BSC4Midlet.gameVariant = 5;
        SceneA.newGame(7);
        assertEquals(4, SceneA.afloat(1));
        int[] cells = new int[4];
        int n = 0;
        // With four ships afloat the volley carries four cells: two on the ships stored as 3 and
        // 4, then two of water.
        for (int c = 0; c < 49 && n < 2; c++) {
            if (SceneA.ships[1][c] == 4 || SceneA.ships[1][c] == 3) {
                cells[n++] = c;
            }
        }
        for (int c = 0; c < 49 && n < 4; c++) {
            if (SceneA.ships[1][c] == 0) {
                cells[n++] = c;
            }
        }
        int salvos = BSC4Midlet.getStat(0, 5);
        int sunk = BSC4Midlet.getStat(0, 4);
        SceneA.volley(0, cells, 4);
        assertEquals(salvos + 1, BSC4Midlet.getStat(0, 5));
        assertTrue(BSC4Midlet.getStat(0, 6) >= 2);
        // The sunk count grows by the ships this volley sank, which is 4 minus the ships still
        // afloat.
        assertEquals(sunk + 4 - SceneA.afloat(1), BSC4Midlet.getStat(0, 4));
    }

    @Test
    public void thePhoneFiresNextToAHitUntilTheShipSinks() {
        SceneA.newGame(9);
        boolean[] taken = new boolean[81];
        int first = -1;
        for (int c = 0; c < 81 && first < 0; c++) {
            if (SceneA.ships[0][c] == 1) {
                first = c;
            }
        }
        SceneA.fire(0, first);
        for (int i = 0; i < 20; i++) {
            // With nothing taken, each pick after the hit must be an orthogonal neighbour of it.
            // For first at 10 on side 9, that is 1, 9, 11 or 19.
            int target = SceneA.phoneTarget(0, taken);
            int distance = Math.abs(target / 9 - first / 9) + Math.abs(target % 9 - first % 9);
            assertEquals(1, distance);
        }
        for (int c = 0; c < 81; c++) {
            if (SceneA.ships[0][c] == 1) {
                SceneA.fire(0, c);
            }
        }
        int a = 0;
        while (SceneA.shots[0][a] != 0) {
            a++;
        }
        int b = a + 1;
        while (SceneA.shots[0][b] != 0) {
            b++;
        }
        // Once the ship is sunk, every cell except the first two unfired ones, a and b, is marked
        // taken, so the phone may pick only a or b.
        for (int c = 0; c < 81; c++) {
            taken[c] = c != a && c != b;
        }
        for (int i = 0; i < 20; i++) {
            int target = SceneA.phoneTarget(0, taken);
            assertTrue(target == a || target == b);
            assertFalse(SceneA.shots[0][target] != 0);
        }
    }
}
