/**
 * Constant timing tables
 */
public interface Timings {
    // frame delays per entry
    public static final int[] frameDelays =
    {
        25,
        20,
        10,
        20,
        12,
        7,
        15,
        8,
        4,
        7,
        3,
        0,
        0,
        0,
        0,
    };

    // alternative frame delays per entry
    public static final int[] frameDelaysAlt =
    {
            25,
            20,
            10,
            20,
            12,
            7,
            15,
            8,
            4,
            0,
            0,
            0,
            0,
            0,
            0,
    };
    
    /**
     * Holds three values in strictly ascending order, each 90000 above the one before (60500,
     * 150500, 240500), unlike the two fifteen-entry delay tables above, whose entries are not
     * sorted.
     */
    public static final int[] thresholds =
    {
        60500,
        150500,
        240500
    };
}
