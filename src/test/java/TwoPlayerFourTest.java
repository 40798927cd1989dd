/*
 * Plays two-player four-in-a-row games in name order, sharing one running game. Test a drops a
 * first chip with the sides swapped, b fills column 0, and c pauses and resumes that round. Test d
 * leaves the round and starts a power-chip game, whose moves it checks, then plays to the results
 * and reads their statistics. The board is row-major with COLUMNS cells per row, and column c of
 * the bottom row is at index c.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerFourTest {

    private static final int BASE = 0x1000000;

    /**
     * Copied before any game starts, so that test d can check the frame map is restored once the
     * sides are no longer swapped.
     */
    private static int[] unswapped;

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
        unswapped = BSC4Midlet.frameMap.clone();
    }

    @Test
    public void a_withTheSidesSwappedPlayerOnePlaysTheOtherChip() {
        FourPlay.start(11, Host.RIGHT, 14, Host.RIGHT);
        assertTrue(BSC4Midlet.sidesSwapped);
        // With the sides swapped, slots 141 and 142 of frameMap hold entries 194 and 192.
        assertEquals(BASE + 194, BSC4Midlet.frameMap[141 * 3 + 1]);
        assertEquals(BASE + 192, BSC4Midlet.frameMap[142 * 3 + 1]);
        int player = GameState.turn;
        FourPlay.waitForAim();
        FourPlay.drop(0, GameState.PLAIN);
        Host.waitUntil(() -> GameState.board[0] != 0, 3000);
        // Board cells hold the player number plus 1, and the turn then passes to the other player.
        assertEquals(player + 1, GameState.board[0]);
        assertEquals(1 - player, GameState.turn);
    }

    @Test
    public void b_aFullColumnRefusesTheChipAndTheTurnGoesOn() {
        // Test a already put one chip in column 0, so ROWS - 1 more chips fill it.
        for (int row = 1; row < GameState.ROWS; row++) {
            FourPlay.waitForAim();
            FourPlay.drop(0, GameState.PLAIN);
        }
        FourPlay.waitForAim();
        assertEquals(-1, GameState.freeRow(0));
        int player = GameState.turn;
        int[] board = GameState.board.clone();
        // Dropping into a full column leaves the board, the turn and current as they were.
        FourPlay.drop(0, GameState.PLAIN);
        Host.pause(300);
        assertEquals(1, GameState.current);
        assertEquals(player, GameState.turn);
        assertArrayEquals(board, GameState.board);
    }

    @Test
    public void c_pauseResumesTheSameRound() {
        // The board is copied before pausing, to check that resuming leaves it unchanged.
        int[] board = GameState.board.clone();
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu(13);
        Host.press(Host.FIRE);
        Host.waitUntil(() -> Host.get("subState") == -1, 3000);
        Host.pause(200);
        assertEquals(1, GameState.current);
        assertArrayEquals(board, GameState.board);
        assertEquals(5, GameScreen.getCommand(0));
        assertEquals(2, GameScreen.getCommand(1));
    }

    @Test
    public void d_eachPowerChipDoesWhatItSaysAndTheResultsCountThem() {
        Host.leaveGame(13);
        FourPlay.start(12, Host.RIGHT, 14, Host.LEFT);
        assertFalse(BSC4Midlet.sidesSwapped);
        assertArrayEquals(unswapped, BSC4Midlet.frameMap);
        assertEquals(1, GameState.stock[0][GameState.ANVIL]);
        int first = GameState.turn;
        int second = 1 - first;
        FourPlay.drop(3, GameState.PLAIN);
        FourPlay.waitForAim();
        FourPlay.drop(3, GameState.PLAIN);
        FourPlay.waitForAim();
        // The first player's anvil in column 3 leaves the bottom chip as theirs and the cell above
        // it empty, and it uses up their one anvil.
        FourPlay.drop(3, GameState.ANVIL);
        FourPlay.waitForAim();
        assertEquals(first + 1, GameState.board[3]);
        assertEquals(GameState.EMPTY, GameState.board[3 + GameState.COLUMNS]);
        assertEquals(0, GameState.stock[first][GameState.ANVIL]);
        FourPlay.drop(4, GameState.WALL_CHIP);
        FourPlay.waitForAim();
        assertEquals(GameState.WALL, GameState.board[4]);
        // The bomb in column 4 empties both the wall there and the chip in column 3.
        FourPlay.drop(4, GameState.BOMB);
        FourPlay.waitForAim();
        assertEquals(GameState.EMPTY, GameState.board[3]);
        assertEquals(GameState.EMPTY, GameState.board[4]);
        // After the second player's bomb in column 5, the first player has no line yet.
        FourPlay.drop(5, GameState.BOMB);
        FourPlay.waitForAim();
        assertNull(GameState.lineOf(first));
        // The loop stacks three of the first player's chips in column 0, and the drop after it
        // makes four.
        for (int i = 0; i < 3; i++) {
            FourPlay.drop(0, GameState.PLAIN);
            FourPlay.waitForAim();
            FourPlay.drop(6, GameState.PLAIN);
            FourPlay.waitForAim();
        }
        FourPlay.drop(0, GameState.PLAIN);
        FourPlay.playToResults();
        assertEquals(first, GameState.winner);
        assertArrayEquals((int[]) Host.field("powerChipsResultsMenu"), (int[]) Host.field("menuItems"));
        // The first player's stat 10 must equal 10 plus ROWS times COLUMNS minus 7.
        assertEquals(10 + GameState.ROWS * GameState.COLUMNS - 7, BSC4Midlet.getStat(first, 10));
        Host.setupItem(41);
        assertEquals(String.valueOf(BSC4Midlet.getStat(0, 10)), Host.field("leftValue").toString());
        // Items 46 to 48 show player 0's stats 11 to 13.
        for (int kind = 1; kind <= 3; kind++) {
            Host.setupItem(45 + kind);
            assertEquals(String.valueOf(BSC4Midlet.getStat(0, 10 + kind)), Host.field("leftValue").toString());
        }
        // The first player used one anvil and one bomb; the second used one wall and one bomb.
        assertEquals(1, BSC4Midlet.getStat(first, 11));
        assertEquals(1, BSC4Midlet.getStat(first, 12));
        assertEquals(1, BSC4Midlet.getStat(second, 13));
        assertEquals(1, BSC4Midlet.getStat(second, 12));
    }
}
