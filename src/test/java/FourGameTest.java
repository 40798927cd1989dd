/*
 * Plays a four-in-a-row round against the phone at each of the three levels through the keys. The
 * human side plays the phone's own level 2 choice. After each round it checks the results menu and
 * stats. The final total holds only if both players' stat 7 was zero before the first round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FourGameTest {

    private static int chips(int player) {
        int count = 0;
        for (int cell : GameState.board) {
            count += cell == player + 1 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aClassicRoundAgainstThePhoneAtEachLevelEndsInTheResults() {
        Host.startToMainMenu(null);
        // The asserts expect left to give level 0, and each later right to raise the level left by
        // the previous round by one.
        int[] levelKeys = {Host.LEFT, Host.RIGHT, Host.RIGHT};
        int rounds = 0;
        for (int level = 0; level <= 2; level++) {
            int won0 = BSC4Midlet.getStat(0, 7);
            int won1 = BSC4Midlet.getStat(1, 7);
            int played0 = BSC4Midlet.getStat(0, 8);
            int played1 = BSC4Midlet.getStat(1, 8);
            FourPlay.start(13, levelKeys[level]);
            assertEquals(level, GameState.level);
            FourPlay.playToResults();
            assertArrayEquals((int[]) Host.field("fourResultsMenu"), (int[]) Host.field("menuItems"));
            assertEquals(played0 + chips(0), BSC4Midlet.getStat(0, 8));
            assertEquals(played1 + chips(1), BSC4Midlet.getStat(1, 8));
            int won = BSC4Midlet.getStat(0, 7) + BSC4Midlet.getStat(1, 7) - won0 - won1;
            // A round adds exactly one win, or none when winner is negative, and then the board
            // must be full.
            assertEquals(GameState.winner < 0 ? 0 : 1, won);
            assertTrue(GameState.winner >= 0 || GameState.full());
            rounds += won;
            Host.setupItem(39);
            int first = BSC4Midlet.getStat(0, 7);
            int second = BSC4Midlet.getStat(1, 7);
            // Item 39 shows text 102 when player 0 leads in wins, 104 when player 1 leads, and 105
            // on a tie.
            assertEquals(first == second ? 105 : first > second ? 102 : 104, Host.get("itemText"));
            Host.setupItem(42);
            assertEquals(String.valueOf(first), Host.field("leftValue").toString());
            FourPlay.backToMainMenu();
        }
        assertEquals(rounds, BSC4Midlet.getStat(0, 7) + BSC4Midlet.getStat(1, 7));
    }
}
