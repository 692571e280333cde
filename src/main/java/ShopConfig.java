/**
 * Configuration class holding static game data.
 */
public final class ShopConfig {

    // ── Need rates per kind ──────────────────────────────────
    // Structure: [kind - 3][mode][need], the change rate of each need in each mode
    // outer: 6 kinds, only the first two filled; each has 7 rows of 6 values
    public static final int[][][] unitStats = new int[][][]{
        // Kind 3
        {
            {-2, -3, -1, 30, -2, -1},
            {200, -20, 1, 30, 4, -1},
            {-2, 500, 0, -2, -1, -20},
            {-4, -3, 2, -4, -2, -1},
            {-2, -3, 0, -2, -1, -1},
            {-2, -3, -1, 10, -2, -1},
            {-4, -3, 10, -4, -1, -1},
        },
        // Kind 4
        {
            {-2, -1, -1, 30, -1, -1},
            {150, -10, 1, 40, 4, -1},
            {-2, 600, 0, -2, -1, -9},
            {-4, -1, 2, -4, -1, -1},
            {-2, -1, 0, -2, -1, -1},
            {-2, -1, -1, 10, -2, -1},
            {-4, -1, 10, -4, -1, -1},
        },
        // Kind 5
        null,
        // Kind 6
        null,
        // Kind 7
        null,
        // Kind 8
        null
    };

    /**
     * Six rows of six values each.
     */
    public static final int[][] startNeeds = new int[][]{
        {60, 70, 35, 70, 35, 40},
        {60, 60, 35, 60, 45, 50},
        {50, 50, 45, 70, 35, 40},
        {60, 50, 45, 60, 35, 50},
        {70, 70, 35, 50, 45, 50},
        {60, 60, 35, 70, 35, 50},
    };

    public static final int[] moveDurations = new int[]{2000, 3000, 4000, 1200, 5000, 1600};

    public static final int[][] limits = new int[][]{
        {4, 4, 4, 4, 4, 4},
        {2, 2, 2, 2, 2, 2},
        {1, 1, 1, 1, 1, 1},
    };

    public static final int[] saleThresholds = new int[]{50, 50, 50, 50, 50, 50};

    // ── Named stat tables ────────────────────────────────────
    public static final int[] buildPrices = new int[]{1500, 300, 200, 400, 400, 600, 700};

    public static final int[] petPrices = new int[]{500, 400, 200, 300, 600, 700};

    public static final int[] washPrices = new int[]{15, 10, 5, 5, 5, 15};

    public static final int[] cleanPrices = new int[]{30, 20, 10, 10, 10, 30};

    public static final int[] feedPrices = new int[]{15, 15, 5, 5, 10, 20};

    public static final int[] salePrices = new int[]{1000, 800, 500, 600, 900, 1100};

    /**
     * Null, so any index into it throws.
     */
    public static final int[] upgradePrices = null;

    static {
        // Tables computed at load time and not kept
        int[] foodDrainRates = new int[]{
            60 * unitStats[0][1][0] / 100,
            50 * unitStats[1][1][0] / 100,
            0, 0, 0, 0
        };

        // 20 * 500 / 100 = 100 and 15 * 600 / 100 = 90, from column 1 of row 2. The matching
        // values in foodDrainRates are 60 * 200 / 100 = 120 and 50 * 150 / 100 = 75.
        int[] dirtRates = new int[]{
            20 * unitStats[0][2][1] / 100,
            15 * unitStats[1][2][1] / 100,
            0, 0, 0, 0
        };

        int[] frameTimes = new int[]{250, 250, 150, 100, 300, 200};

        int[] zoneWidths = new int[]{45, 40, 30, 20, 15};

        int[] compensations = new int[]{400, 300, 100, 200, 500, 600};
    }
}
