/*
 * Checks Sprite timing. A state value packs a playing flag and a step index, and update spends the
 * elapsed milliseconds on the step durations. A sprite either stops on its last step or loops.
 * Each test sprite has three steps of 100 ms.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteTest {

    private static Sprite sprite(int loop) {
        Sprite sprite = new Sprite(3, 3, loop, 0);
        sprite.setFrame(0, 0, 4, 100, 0, 0);
        sprite.setFrame(1, 1, 5, 100, 0, 0);
        sprite.setFrame(2, 2, 6, 100, 0, 0);
        return sprite;
    }

    /** The step sits in bits 1-11 of the state. */
    private static int step(int state) {
        // For example, state 3 is step 1 with the low bit clear.
        return state >> 1 & 0x7ff;
    }

    @Test
    public void playsOnceThenStopsOnTheLastStep() {
        Sprite once = sprite(0);
        // 150 ms uses up step 0 and 50 ms of step 1, so the sprite is on step 1 and still playing.
        int state = once.update(once.reset(0), 150);
        assertEquals(1, step(state));
        assertEquals(1, Sprite.playingFlag(state));
        state = once.update(state, 1000);
        assertEquals(2, step(state));
        assertEquals(0, Sprite.playingFlag(state));
        // A stopped state no longer changes.
        assertEquals(state, once.update(state, 100));
    }

    @Test
    public void runsForEverWhenLooping() {
        Sprite loop = sprite(1);
        // State 1 is step 0, playing. 350 ms runs one full loop of 300 ms plus 50 ms, and another
        // 50 ms then reaches step 1, which shows the leftover time is carried over.
        int state = loop.update(1, 350);
        assertEquals(0, step(state));
        assertEquals(1, Sprite.playingFlag(state));
        assertEquals(1, step(loop.update(state, 50)));
    }

    @Test
    public void aStepWithoutDurationHolds() {
        Sprite still = new Sprite(1, 1, 0, 0);
        still.setFrame(0, 0, 2, 0, 0, 0);
        // A step with no duration never advances.
        assertEquals(1, still.update(1, 5000));
    }
}
