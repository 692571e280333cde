/**
 * Holds the game's fixed tuning tables as public static int arrays, most with six rows or entries.
 * unitStats is a six by seven by six table. Two tables are derived from it during class
 * initialisation, which works because unitStats is declared before them. foodDrainRates[i] is a
 * percentage of unitStats[i][1][0], for example 60 * 200 / 100 = 120 for row 0. dirtRates[i] is a
 * percentage of unitStats[i][2][1], such as 20 * 500 / 100 = 100, with integer division
 * truncating. itemPrices and itemBoosts are parallel arrays of 25 entries each.
 */
public final class GameTuning
{
    public static final int unitStats[][][] = {
        {
            {
                -2, -3, -1, 30, -2, -1
            }, {
                200, -20, 1, 30, 4, -1
            }, {
                -2, 500, 0, -2, -1, -20
            }, {
                -4, -3, 2, -4, -2, -1
            }, {
                -2, -3, 0, -2, -1, -1
            }, {
                -2, -3, -1, 10, -2, -1
            }, {
                -4, -3, 10, -4, -1, -1
            }
        }, {
            {
                -2, -1, -1, 30, -1, -1
            }, {
                150, -10, 1, 40, 4, -1
            }, {
                -2, 600, 0, -2, -1, -9
            }, {
                -4, -1, 2, -4, -1, -1
            }, {
                -2, -1, 0, -2, -1, -1
            }, {
                -2, -1, -1, 10, -2, -1
            }, {
                -4, -1, 10, -4, -1, -1
            }
        }, {
            {
                -3, -1, -1, 25, -1, -1
            }, {
                180, -10, 1, 30, 4, -1
            }, {
                -3, 800, 0, -2, -1, -25
            }, {
                -6, -2, 2, -4, -1, -1
            }, {
                -2, -2, 0, -2, -1, -1
            }, {
                -2, -2, -1, 10, -2, -1
            }, {
                -6, -2, 10, -4, -1, -1
            }
        }, {
            {
                -2, -3, -1, 25, -2, -1
            }, {
                200, -30, 1, 30, 4, -2
            }, {
                -2, 800, 0, -2, -1, -30
            }, {
                -4, -2, 2, -4, -1, -2
            }, {
                -2, -2, 0, -2, -1, -1
            }, {
                -2, -2, -1, 10, -2, -1
            }, {
                -4, -2, 10, -4, -1, -2
            }
        }, {
            {
                -2, -1, -1, 20, -1, -1
            }, {
                250, -10, 1, 20, 4, -1
            }, {
                -2, 800, 0, -2, -1, -15
            }, {
                -1, -2, 2, -5, -1, -1
            }, {
                -2, -1, 0, -2, -1, -1
            }, {
                -2, -1, -1, 10, -2, -1
            }, {
                -2, -2, 10, -4, -1, -1
            }
        }, {
            {
                -2, -1, -5, 30, -2, -1
            }, {
                250, -10, 1, 40, 4, -1
            }, {
                -2, 300, 0, -2, -1, -25
            }, {
                -3, -2, 2, -4, -1, -1
            }, {
                -2, -1, 0, -2, -1, -1
            }, {
                -2, -1, -1, 10, -2, -1
            }, {
                -3, -2, 10, -4, -1, -1
            }
        }
    };
    public static final int startNeeds[][] = {
        {
            60, 70, 35, 70, 35, 40
        }, {
            60, 60, 35, 60, 45, 50
        }, {
            50, 50, 45, 70, 35, 40
        }, {
            60, 50, 45, 60, 35, 50
        }, {
            70, 70, 35, 50, 45, 50
        }, {
            60, 60, 35, 70, 35, 50
        }
    };
    public static final int foodDrainRates[] = {
        60 * unitStats[0][1][0] / 100, 50 * unitStats[1][1][0] / 100, 30 * unitStats[2][1][0] / 100, 40 * unitStats[3][1][0] / 100, 60 * unitStats[4][1][0] / 100, 70 * unitStats[5][1][0] / 100
    };
    public static final int dirtRates[] = {
        20 * unitStats[0][2][1] / 100, 15 * unitStats[1][2][1] / 100, 10 * unitStats[2][2][1] / 100, 5 * unitStats[3][2][1] / 100, 10 * unitStats[4][2][1] / 100, 25 * unitStats[5][2][1] / 100
    };
    public static final int frameTimes[] = {
        250, 250, 150, 100, 300, 200
    };
    public static final int moveDurations[] = {
        2000, 3000, 4000, 1200, 5000, 1600
    };
    public static final int zoneWidths[] = {
        45, 40, 30, 20, 15
    };
    public static final int comboWeights[][] = {
        {
            4, 4, 4, 4, 4, 4
        }, {
            2, 2, 2, 2, 2, 2
        }, {
            1, 1, 1, 1, 1, 1
        }
    };
    public static final int saleThresholds[] = {
        50, 50, 50, 50, 50, 50
    };
    public static final int salePrices[] = {
        1000, 800, 500, 600, 900, 1100
    };
    public static final int buildPrices[] = {
        1500, 300, 200, 400, 400, 600, 700
    };
    /**
     * Building upgrade prices, index = building unit - 10. GameScreen reads entries 1 to 6 for the
     * state-6 menu labels and charges 1, 2 and 6 (buildings 11, 12, 16). Each upgrade is priced
     * like the building itself (buildPrices).
     */
    public static final int upgradePrices[] = {
        1500, 300, 200, 400, 400, 600, 700
    };
    public static final int petPrices[] = {
        500, 400, 200, 300, 600, 700
    };
    public static final int feedPrices[] = {
        15, 15, 5, 5, 10, 20
    };
    public static final int cleanPrices[] = {
        30, 20, 10, 10, 10, 30
    };
    public static final int washPrices[] = {
        15, 10, 5, 5, 5, 15
    };
    public static final int compensations[] = {
        400, 300, 100, 200, 500, 600
    };
    public static final int itemPrices[] = {
        20, 35, 15, 25, 10, 15, 20, 20, 35, 25, 
        35, 50, 65, 20, 30, 45, 15, 25, 20, 35, 
        30, 45, 25, 40, 60
    };
    public static final int itemBoosts[] = {
        30000, 40000, 30000, 40000, 50000, 50000, 40000, 40000, 50000, 40000, 
        50000, 70000, 80000, 40000, 60000, 80000, 50000, 60000, 50000, 60000, 
        40000, 50000, 40000, 60000, 80000
    };

    public GameTuning()
    {
    }

}
