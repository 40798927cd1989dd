import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation over a FrameSet: a list of steps, each a frame shown for a time at an offset
 * from the drawing point. The state is an int kept by the caller: bit 0 is set while the
 * animation plays, bits 1-11 hold the step and the bits above the time spent in it.
 */
public final class Sprite {

    /**
     * Each of these four arrays holds one entry per step, all indexed by the step number.
     */
    private final int[] frames;
    private final int[] durations;
    private final int[] offsetX;
    private final int[] offsetY;
    /** 1 runs for ever, 0 plays once and stops on the last step. */
    private final int loop;

    /** stepCount steps of frameCount frames; component is not used. */
    public Sprite(int frameCount, int stepCount, int loop, int component) {
        frames = new int[stepCount];
        durations = new int[stepCount];
        offsetX = new int[stepCount];
        offsetY = new int[stepCount];
        this.loop = loop;
    }

    public void setFrame(int step, int unused, int frame, int duration, int dx, int dy) {
        frames[step] = frame;
        durations[step] = duration;
        offsetX[step] = dx;
        offsetY[step] = dy;
    }

    /**
     * A sprite entry of b.mbf: u8 step count, then per step u8 frame, u16 duration in ms, s16 x
     * and s16 y offsets. flag 1 makes it run for ever.
     */
    public static Sprite load(int id, int flag) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.getResource(id)));
        int count = in.readUnsignedByte();
        // Both counts are the step count, and loop takes flag as given.
        Sprite sprite = new Sprite(count, count, flag, 0);
        for (int i = 0; i < count; i++) {
            sprite.setFrame(i, i, in.readUnsignedByte(), in.readUnsignedShort(), in.readShort(), in.readShort());
        }
        return sprite;
    }

    private static int step(int state) {
        // There are eleven bits for the step, so steps 0 to 2047. For example, state 20485 is
        // elapsed 5 (5 << 12), step 2 (2 << 1) and the playing bit 1.
        return state >> 1 & 0x7ff;
    }

    public static int playingFlag(int state) {
        return state & 1;
    }

    /** Advances the state by time ms; a step of duration 0 holds until reset. */
    public int update(int state, int time) {
        if (playingFlag(state) == 0) {
            return state;
        }
        int step = step(state);
        // A step of duration 0 keeps the state as it is, elapsed time included.
        if (durations[step] == 0) {
            return state;
        }
        // The unsigned shift reads the time already spent in the step, and this call's time is
        // added to it.
        int elapsed = (state >>> 12) + time;
        // The duration > 0 test stops at a zero-duration step. Without it that step would never
        // consume time and the loop would not end.
        while (durations[step] > 0 && elapsed >= durations[step]) {
            elapsed -= durations[step];
            if (++step >= frames.length) {
                if (loop == 0) {
                    // When a once-only animation stops, it is parked on the last step with elapsed
                    // 0 and the playing bit clear, so later updates return it unchanged.
                    return frames.length - 1 << 1;
                }
                step = 0;
            }
        }
        // The time left over is carried into the new step.
        return elapsed << 12 | step << 1 | 1;
    }

    public int reset(int unused) {
        // Step 0, elapsed 0, playing.
        return 1;
    }

    public void draw(int state, FrameSet frameSet, int x, int y, int unused) {
        int step = step(state);
        frameSet.drawFrame(frames[step], x + offsetX[step], y + offsetY[step]);
    }

    public void drawVariant(int state, FrameSet frameSet, int component, int x, int y, int unused) {
        int step = step(state);
        frameSet.drawMapped(frames[step], component, x + offsetX[step], y + offsetY[step]);
    }

    /** Left, top, right and bottom (inclusive) of all steps around the drawing point. */
    public void getBounds(FrameSet frameSet, int unused, int[] out, int offset) {
        // With zero steps the bounds stay at MAX_VALUE and MIN_VALUE.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < frames.length; i++) {
            left = Math.min(left, offsetX[i]);
            top = Math.min(top, offsetY[i]);
            // The -1 is there because right and bottom are inclusive. A frame 10 wide at x offset
            // -4 spans -4 to 5.
            right = Math.max(right, offsetX[i] + frameSet.getFrameWidth(frames[i]) - 1);
            bottom = Math.max(bottom, offsetY[i] + frameSet.getFrameHeight(frames[i]) - 1);
        }
        out[offset] = left;
        out[offset + 1] = top;
        out[offset + 2] = right;
        out[offset + 3] = bottom;
    }
}
