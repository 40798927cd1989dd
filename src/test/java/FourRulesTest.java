/*
 * Checks the four-in-a-row rules on GameState's static board alone: landing, full columns, lines,
 * draws, the wall, anvil and bomb chips, and the phone's column choice. Each test starts from the
 * board left by newRound(1), which the tests expect to be empty. Cells are indexed row * COLUMNS +
 * column with row 0 at the bottom, and player p's chips are stored as p + 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The four-in-a-row rules, on GameState's own code. */
public class FourRulesTest {

    private static final int C = GameState.COLUMNS;

    @Before
    public void emptyBoard() {
        GameState.newRound(1);
    }

    private static int at(int row, int column) {
        return GameState.board[row * C + column];
    }

    @Test
    public void chipsLandOnTheLowestFreeCellAndAFullColumnRefuses() {
        // drop returns the row the chip landed on, so the second chip in column 3 stacks on the
        // first.
        assertEquals(0, GameState.drop(3, GameState.PLAIN, 0));
        assertEquals(1, GameState.drop(3, GameState.PLAIN, 1));
        assertEquals(1, at(0, 3));
        assertEquals(2, at(1, 3));
        for (int row = 2; row < GameState.ROWS; row++) {
            assertEquals(row, GameState.drop(3, GameState.PLAIN, row % 2));
        }
        assertEquals(-1, GameState.drop(3, GameState.PLAIN, 0));
        assertEquals(-1, GameState.freeRow(3));
    }

    @Test
    public void fourInARowAColumnOrADiagonalWinAndAWallBlocks() {
        for (int c = 1; c <= 3; c++) {
            GameState.drop(c, GameState.PLAIN, 0);
        }
        assertNull(GameState.lineOf(0));
        GameState.drop(4, GameState.PLAIN, 0);
        // lineOf returns the line's four cell indices, here row 0, columns 1 to 4.
        assertArrayEquals(new int[] {1, 2, 3, 4}, GameState.lineOf(0));

        GameState.newRound(1);
        for (int i = 0; i < 4; i++) {
            GameState.drop(6, GameState.PLAIN, 1);
        }
        assertArrayEquals(new int[] {6, 6 + C, 6 + 2 * C, 6 + 3 * C}, GameState.lineOf(1));

        GameState.newRound(1);
        for (int c = 0; c < 4; c++) {
            for (int filler = 0; filler < c; filler++) {
                GameState.drop(c, GameState.PLAIN, 1);
            }
            GameState.drop(c, GameState.PLAIN, 0);
        }
        // Column c first gets c chips of player 1, so player 0's chip lands on row c, at cell c *
        // (C + 1).
        assertArrayEquals(new int[] {0, 1 + C, 2 + 2 * C, 3 + 3 * C}, GameState.lineOf(0));

        GameState.newRound(1);
        for (int c = 3; c >= 0; c--) {
            for (int filler = 0; filler < 3 - c; filler++) {
                GameState.drop(c, GameState.PLAIN, 1);
            }
            // This anti-diagonal runs from row 0 of column 3 up to row 3 of column 0. In column 1
            // the wall chip leaves WALL on row 2, so no line forms.
            GameState.drop(c, c == 1 ? GameState.WALL_CHIP : GameState.PLAIN, 0);
        }
        assertEquals(GameState.WALL, at(2, 1));
        assertNull(GameState.lineOf(0));
    }

    @Test
    public void aFullBoardWithoutALineIsADraw() {
        for (int row = 0; row < GameState.ROWS; row++) {
            for (int c = 0; c < C; c++) {
                // Row 0 goes 0, 0, 1, 1 and so on in pairs, and each higher row flips that.
                GameState.drop(c, GameState.PLAIN, (c / 2 + row) % 2);
            }
        }
        assertTrue(GameState.full());
        assertNull(GameState.lineOf(0));
        assertNull(GameState.lineOf(1));
    }

    @Test
    public void anAnvilCrushesItsColumnEvenAFullOne() {
        for (int row = 0; row < GameState.ROWS; row++) {
            GameState.drop(2, GameState.PLAIN, 1);
        }
        // On a full column the anvil still lands: the column is cleared, and only player 0's chip,
        // stored as 1, stays at the bottom.
        assertEquals(0, GameState.drop(2, GameState.ANVIL, 0));
        assertEquals(1, at(0, 2));
        for (int row = 1; row < GameState.ROWS; row++) {
            assertEquals(GameState.EMPTY, at(row, 2));
        }
    }

    @Test
    public void aBombClearsItselfAndItsNeighboursAndTheChipsAboveFall() {
        for (int c = 1; c <= 3; c++) {
            GameState.drop(c, GameState.PLAIN, 0);
        }
        GameState.drop(1, GameState.PLAIN, 1);
        GameState.drop(1, GameState.PLAIN, 1);
        GameState.drop(1, GameState.PLAIN, 0);
        GameState.drop(4, GameState.PLAIN, 1);
        // The bomb lands on row 1 of column 2 and clears itself and its diagonal neighbours too.
        // Column 1 loses rows 0 to 2, and its row 3 chip, player 0's, falls to row 0. Column 3
        // loses row 0. Column 4, two columns away, keeps player 1's chip.
        assertEquals(1, GameState.drop(2, GameState.BOMB, 1));
        assertEquals(GameState.EMPTY, at(0, 2));
        assertEquals(GameState.EMPTY, at(0, 3));
        assertEquals(2, at(0, 4));
        assertEquals(1, at(0, 1));
        assertEquals(GameState.EMPTY, at(2, 1));
    }

    @Test
    public void thePhoneTakesAWinAndFromLevelOneBlocksOne() {
        for (int c = 0; c < 3; c++) {
            GameState.drop(c, GameState.PLAIN, 1);
        }
        for (int level = 0; level <= 2; level++) {
            // Player 1 holds row 0, columns 0 to 2, so every level completes the line in column 3.
            assertEquals(3, GameState.phoneColumn(level, 1));
        }
        GameState.newRound(1);
        for (int i = 0; i < 3; i++) {
            GameState.drop(5, GameState.PLAIN, 0);
        }
        for (int level = 1; level <= 2; level++) {
            for (int tries = 0; tries < 10; tries++) {
                // Against player 0's three chips in column 5, levels 1 and 2 must block there on
                // all ten tries. Level 0 must pick some other column at least once in a hundred
                // tries.
                assertEquals(5, GameState.phoneColumn(level, 1));
            }
        }
        boolean other = false;
        for (int tries = 0; tries < 100; tries++) {
            other |= GameState.phoneColumn(0, 1) != 5;
        }
        assertTrue(other);
    }
}
