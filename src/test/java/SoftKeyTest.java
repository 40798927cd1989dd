/*
 * Checks which of the two soft-key corners GameScreen gives each added command. The type table is
 * set and the commands cleared before each batch.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoftKeyTest {

    /**
     * The command types, indexed by command id.
     */
    private static final byte[] TYPES = {0, 1, 3, 0, 0, 0, 2, 2, 0, 0};

    private static void add(int... commands) {
        GameScreen.setCommandTypes(TYPES);
        GameScreen.clearCommands();
        for (int c : commands) {
            GameScreen.addCommand(c);
        }
    }

    @Test
    public void commandsTakeTheCornerTheirTypeGives() {
        // Command 1 takes corner 0 and command 0 takes corner 1, whatever order they were added
        // in.
        add(0, 1);
        assertEquals(1, GameScreen.getCommand(0));
        assertEquals(0, GameScreen.getCommand(1));
        add(2, 5);
        assertEquals(5, GameScreen.getCommand(0));
        assertEquals(2, GameScreen.getCommand(1));
        // With three commands, corner 0 shows 0 and corner 1 shows 3, so command 1 is not shown.
        add(3, 1, 0);
        assertEquals(0, GameScreen.getCommand(0));
        assertEquals(3, GameScreen.getCommand(1));
        // With no commands, both corners give -1, and so does a corner index of -1.
        add();
        assertEquals(-1, GameScreen.getCommand(0));
        assertEquals(-1, GameScreen.getCommand(1));
        assertEquals(-1, GameScreen.getCommand(-1));
    }
}
