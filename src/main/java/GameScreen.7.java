import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameScreen 
{
    public int state                       = -1;
    public int messageState                = -1;
    public int selectedSlot;
    public int level                       = 0;
    public int screenWidth,screenHeight;

    public Sprite[] sprites;

    public static int gridColumns          = 7;
    public static int gridBaseRow          = 6;
    
    public Settler[] units;

    private int previousMenuState          = state;
    private boolean paused                 = false;
    private boolean flagN                  = false;
    
    private int selectedItem;
    private int bonusTimer                 = 0;

    /**
     * Text ids for the options; entries are picked by index through layoutA.
     */
    private static int[] levelIds =
    {
        196609, 196610, 196611, 196612, 196613, 196614, 196615,
        196616, 196617, 196618, 196619, 196620, 196621, 196622,
        196623, 196624, 196625, 196626, 196627, 196628, 196629
    };

    /**
     * Text ids for the items. Index 25 is the locked placeholder.
     */
    private static int[] itemIds =
    {
        196630, 196631, 196636, 196637, 196641, 196644, 196647,
        196650, 196651, 196632, 196633, 196634, 196635, 196638,
        196639, 196640, 196642, 196643, 196645, 196646, 196648,
        196649, 196652, 196653, 196654, 196655
    };

    private static int[][] layoutA =
    {
        {1, 3, 4, 5},
        {3, 0, 1, 2},
        {5, 6, 7, 8},
        {14, 9, 10, 11},
        {17, 12, 13, 14},
        {8, 15, 16, 17},
        {11, 18, 19, 20}
    };
    
    private boolean[] enabledFlags;
    private boolean busy                   = false;
    
    private int cursorIndex;
    public int timeLimit                   = 35000;
    private String playerName              = "";
    
    private boolean redraw;
    private static byte[] byteBuffer;
    private int activeIndex;
    private int difficulty;
    
    private int cellSize; 
    private int cameraOffsetY;
    
    public int difficulty3                 = 0;
    private int ammo;
    private int bombs;
    private int energy;
    private boolean[] cellBlocked          = new boolean[GameScreen.gridColumns * GameScreen.gridBaseRow];
    private int level2                     = 1;
    private int hitCount;
    private int hp;
    private int armor;
    private int countD;
    private int countE;
    private int chainCount;
    private int coinTotal;
    private int experience;
    private int bossKills;
    private int bonusCount;
    private int failStreak;
    private int pickupCount;
    private int accumulatedPoints          = 0;
    private int flashTimer;
    private int dayCounter;
    private int baseYear                   = 1900;
    private int difficulty2                = 0;
    private int[] monthDays                = new int[12];
    private int[] monthStarts              = new int[12];
    private int[] monthLengths             = new int[12];
    
    private int balance;
    private boolean errorPending;
    private int creditPending;
    private int debitPending;
    
    private SoundManager soundManager;
    private int[] dialogOptions;
    private String[] captions;
    private int dialogIndex;
    
    // Shared pseudo-random state
    private static int randomSeed          = 0;
    private static int[] sineTable;
    
    public int[] flags;
    private boolean demo;

    private void buildCostTables()
    {
        for (int i = 10; i <= 16; i++)
        {
            if (units[i] != null)
            {
                int k = units[i].spriteIndex + units[i].waitTicks;
                
                if (sprites[k] != null)
                {
                    short[] sprite1 = sprites[k].getFrameData();
                        
                    int i1          = sprites[k].getFrameOffset();
                    int j1          = sprite1[i1++];
                    
                    // Two ints per record. The count of records is the short at the frame offset.
                    units[i].costTable = new int[j1 << 1];
                    
                    // each record is 5 shorts long; its 2nd and 3rd values are copied
                    for (int k1 = 0; k1 < j1; k1++)
                    {
                        units[i].costTable[k1 << 1]       = sprite1[i1 + k1 * 5 + 1];
                        units[i].costTable[(k1 << 1) + 1] = sprite1[i1 + k1 * 5 + 2];
                    }
                }
            }
        }
    }

    private void buildGridBlocked(int x, int y)
    {
        // Blocks a 4x4 area when difficulty3 is 0, 7x4 when it is 1, and the full 7x6 above that.
        int l = difficulty3 == 0 ? 4 : GameScreen.gridColumns;
        int i = difficulty3 <= 1 ? 4 : GameScreen.gridBaseRow;
        cellBlocked = new boolean[GameScreen.gridColumns * GameScreen.gridBaseRow];
        
        for (int i1 = 0; i1 < l; i1++)
        {
            for (int j1 = 0; j1 < i; j1++)
            {
                cellBlocked[j1 * GameScreen.gridColumns + i1] = true;
            }
        }
        
        // (7 << 2) - 1 = 27 = 3 * 7 + 6, the last column of row 3, which always stays open.
        cellBlocked[(GameScreen.gridColumns << 2) - 1] = false;
    }

    private void applyUpgrade(int partnerIndex, int upgradeIndex)
    {
        // 25 is the placeholder given to options above the current level, so it can never be
        // bought.
        if (upgradeIndex == 25)
        {
            setMessage(Util.getText(131118));
            return;
        }
        
        // The same upgrade cannot be applied twice in a row to one unit in either category.
        if (upgradeIndex == units[partnerIndex].lastTarget || upgradeIndex == units[partnerIndex].lastAction)
        {
            setMessage(Util.getText(131133));
            return;
        }
        
        // Only reserves the price in debitPending; balance itself is not lowered here.
        if (trySpend(Config.prices[upgradeIndex]))
        {
            // Indices 0..8 count as targets; all others count as actions.
            if (upgradeIndex <= 8 )
            {
                units[partnerIndex].lastTarget = upgradeIndex;
            }
            else
            {
                units[partnerIndex].lastAction = upgradeIndex;
            }
                
            units[partnerIndex].minMorale = Math.min(80000, units[partnerIndex].minMorale + Config.bonuses[upgradeIndex]);
            units[partnerIndex].needs[2]  = Math.min(100000, units[partnerIndex].needs[2]  + Config.bonuses[upgradeIndex]);
            units[partnerIndex].updateNeeds(1);
            
            int changeToState             = 6;
            
            if (previousMenuState == 21)
            {
                changeToState = 21;
            }
            
            changeScene(changeToState);
            
            initState(state);
            changeScene(10);
            
            countE++;
            checkUnlocks();
            
            return;
        }
        
        setMessage(Util.getText(131116));
    }

    private void addPopup(int bombNo, int bombYear, int bombDay)
    {
        chainCount += bombDay;
        
        int distance = 1;
        
        // Each entry takes the first slot whose monthDays is 0; once all 12 are used, further
        // entries are dropped.
        for (; bombDay > 0; bombDay--)
        {
            for (int k = 0; k < 12; k++)
            {
                if (monthDays[k] == 0)
                {
                    monthDays[k]    = distance;
                    monthLengths[k] = bombNo;
                    // Scales the position to 0..100000 of the screen height, so screenHeight must
                    // be nonzero.
                    monthStarts[k]  = (bombYear * 100000) / screenHeight;
                    k = 12;
                }
            }
            
            // Values run 1, -499, -999 and so on, never 0, so a filled slot never reads as free.
            distance -= 500;
        }
    }

    private int getMoneyRemainder()
    {
        // 190000 % 63333 is 1, so the maximum reports a full 63333 instead.
        if (accumulatedPoints == 190000)
        {
            return 63333;
        }
        
        return accumulatedPoints % 63333;
    }

    private void addScore(int score)
    {
        // Integer division drops the remainder below baseYear.
        dayCounter += score / baseYear;
        flashTimer += score;
        
        if (level < 18 )
        {
            // The threshold rises by 190000/18 per level. Example: level 0 needs 10555, level 1
            // needs 21111.
            if ((accumulatedPoints + flashTimer) >= (level + 1) * 190000 / 18)
            {
                bonusTimer = 2000;
            }
        }
    }

    private void updateChildCells()
    {
        for (int i = 17; i <= 27; i++)
        {
            // Skips any child whose partner is missing or inactive.
            if (units[i] == null || units[units[i].partnerIndex] == null || !units[units[i].partnerIndex].active)
            {
                continue;
            }
            
            // Children 18, 21 and 27 need a partner waitTicks of at least 1, and children 19 and
            // 22 need at least 2.
            if (!units[i].active && (i != 18 || units[units[i].partnerIndex].waitTicks >= 1) && (i != 19 || units[units[i].partnerIndex].waitTicks >= 2) && (i != 21 || units[units[i].partnerIndex].waitTicks >= 1) && (i != 22 || units[units[i].partnerIndex].waitTicks >= 2) && (i != 27 || units[units[i].partnerIndex].waitTicks >= 1))
            {
                units[i].active = true;
                units[i].title  = units[i].name;
            }
            
            for (int l = 0; l < 6; l++)
            {
                units[i].needs[l] = 95000;
            }
            
            units[i].setMode(6);
            units[i].morale = 100000;
            
            units[units[i].partnerIndex].needs[0] = 100000;
            units[units[i].partnerIndex].needs[5] = 100000;
        }
    }

    private void buildOptionMenu()
    {
        dialogOptions = null;
        
        if (state == 17)
        {
            for (int i = 0; i < layoutA.length; i++)
            {
                // Each layoutA row applies to the level in its first entry; the remaining entries
                // index levelIds.
                if (layoutA[i][0] == level)
                {
                    dialogOptions = new int[layoutA[i].length - 1];
                    captions      = new String[layoutA[i].length - 1];
                    
                    for (int j = 0; j < dialogOptions.length; j++)
                    {
                        dialogOptions[j] = layoutA[i][j + 1];
                        captions[j]      = Util.getText(levelIds[dialogOptions[j]]);
                    }
                }
            }
        }
        else if (state == 22)
        {
            // Offset by 11 so that units 11..16 map to rows of layoutB.
            int k = previousMenuState != 21 ? selectedItem : units[selectedSlot].partnerIndex;
            k -= 11;
            
            int j = layoutB[k].length / 2;
            
            dialogOptions = new int[j];
            captions      = new String[j];
            
            String s;
            
            // layoutB rows hold pairs: the level required, then an item index. Entries above the
            // current level become the locked item 25.
            for (int l = 0; l < layoutB[k].length; l += 2 )
            {
                if (level >= layoutB[k][l])
                {
                    dialogOptions[l / 2] = layoutB[k][l + 1];
                    // The separator is added only when text 131114 is longer than 3 characters.
                    s                    = Util.getText(131114).length() > 3 ? " " : "";
                    captions[l / 2]      = Util.getText(itemIds[dialogOptions[l / 2]]) + s + Util.format(Util.getText(131113), new String[] {"" + Config.prices[layoutB[k][l + 1]]});
                }
                else
                {
                    dialogOptions[l / 2] = 25;
                    captions[l / 2]      = Util.getText(itemIds[25]);
                }
            }
        }
        
        dialogIndex = 0;
    }

    public final boolean isCellFree(int c)
    {
        boolean free = true;
        
        for (int i = 8; i <= 16; i++)
        {
            // A cell is taken if it is on, or one step in any of the four directions from, the
            // tile of any active unit 8..16.
            if (units[i] != null && units[i].active && (units[i].tile == c || units[i].tile + 1 == c || units[i].tile - 1 == c || units[i].tile + GameScreen.gridColumns == c || units[i].tile - GameScreen.gridColumns == c))
            {
                free = false;
            }
        }
        
        return free;
    }

    private void nextRound()
    {
        timeLimit = 35000;
        level2++;
        
        units[28].active = false;
        units[29].active = false;
        units[30].active = false;
        
        buildGridBlocked(0, 0);
        
        for (int i = 17; i <= 27; i++)
        {
            if (units[i] == null || !units[i].active)
            {
                continue;
            }
            
            if (units[i].idleTicks >= 2)
            {
                // Grid position of unit 11 scaled to pixels, used to center the view.
                int j = ((units[11].getCost(cellSize) * cellSize));
                int l = ((units[11].getYield(cellSize) * cellSize));
                clampView(j, l, 5000);
                addPopup(units[i].getCost(cellSize), units[i].getYield(cellSize) - cameraOffsetY - sprites[units[i].spriteIndex].getHeight() / 2, 1);
                
                // flags[12] makes this dialog appear only once, and it is saved along with the
                // other flags.
                if (flags[12] == 0)
                {
                    openDialog(null, 327683, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                    busy              = true;
                    flags[12]         = 1;
                    cursorIndex       = 7;
                    updateSoftKeys();
                }
            }
            
            units[i].needs[0] /= 2;
            units[i].needs[5] /= 2;
            units[i].needs[1] /= 2;
            units[i].needs[3]  = 50000;
            units[i].needs[4] -= 25000;
        }
        
        // Reports and saves only while no message is showing.
        if (messageState < 0)
        {
            int j = Tutorial.scores[1][0][0];
            
            if (!demo && !GameApp.premiumEnabled)
            {
                GameApp.tutorial.report(1, new int[] {j + chainCount}, null);
            }
        }
        
        if (messageState < 0)
        {
            saveState(true);
        }
    }

    private void addCredit(int i)
    {
        creditPending += i;
    }

    private boolean trySpend(int i)
    {
        // Pending debits count against the balance, so several purchases in one turn cannot
        // overspend.
        if (balance < i + debitPending)
        {
            errorPending = true;
            return false;
        }
        
        debitPending += i;
        return true;
    }

    // linear congruential generator; returns a value in [0, i)
    public static int nextRandom(int i)
    {
        // Linear congruential step; int overflow wraps, which gives the modulo 2^32. Only the low
        // 16 bits are used, and the unsigned shift keeps the result in [0, i) for i up to 65536.
        // Example: i = 10 with low bits 32768 gives 5.
        randomSeed = -1644122275 * randomSeed + -1644122275;
            
        return (i * (randomSeed & 0xffff)) >>> 16;
    }

    // sine of an angle in degrees, scaled to 10000
    public static int sinFixed(int i)
    {
        // Maps degrees onto 256 steps, and the & 0xff wraps negative and large angles. Example: 90
        // gives 64, and -90 gives 192, the negated quarter. initSineTable must have run first.
        i = 256 * i / 360;
        i = sineTable[i & 0xff];
        
        // Table entries peak near 65536, so the result peaks near 10000; 10000 * 65536 still fits
        // in an int.
        return 10000 * i >> 16;
    }

    private static void initSineTable()
    {
        if (sineTable == null)
        {
            sineTable = new int[256];
            
            int i = 0;
            int j = 32768;
            int k = 0;
            
            // Rotation by a step of 804/32768, about 2*pi/256, so 128 steps trace half a cycle
            // with amplitude near 32768, doubled on store.
            for (k = 0; k < 128; k++)
            {
                sineTable[k] = i << 1;
                j           -= i * 804 >> 15;
                i           += j * 804 >> 15;
            }
            
            for (; k < 256; k++)
            {
                if (k < 128)
                {
                    sineTable[k] = sineTable[63 - (k - 64)];
                }
                else
                {
                    // The second half is the first half negated, since sin(x + 180 degrees) =
                    // -sin(x).
                    sineTable[k] = -sineTable[k - 128];
                }
            }
        }
    }

    public final void saveState(boolean flag)
    {
        if(!demo && !GameApp.premiumEnabled)
        {
            try
            {
                ByteArrayOutputStream  bos;
                DataOutputStream       dos;
                (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(playerName);
            
                dos.writeInt(paused ? 1 : 0);
                dos.writeInt(flagN ? 1 : 0);

                // DataOutputStream does no buffering of its own, so the bytes are already in bos
                // before close.
                byte abyte0[] = bos.toByteArray();
            
                dos.close();
                bos.close();
            
                Util.saveRecord("shopone", abyte0, 0);
            }
            catch (IOException ioexception)
            {
            }
            
            if (flag)
            {
                try
                {
                    int i = 0;
                    
                    ByteArrayOutputStream  bos;
                    DataOutputStream       dos;
                    (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeInt(balance);
                    dos.writeInt(accumulatedPoints);
                    
                    dos.writeInt(dayCounter);    
                    dos.writeInt(level);
                    // Written as a count: loadState calls raiseDifficulty this many times.
                    dos.writeInt(difficulty3); 
                    
                    // Only four frames are stored; loadState copies them to the other units.
                    dos.writeInt(units[0].frame); 
                    dos.writeInt(units[4].frame); 
                    dos.writeInt(units[5].frame); 
                    dos.writeInt(units[3].frame); 
                    
                    dos.writeInt(energy); 
                    dos.writeInt(ammo); 
                    dos.writeInt(bombs);
                    
                    // Only active units 17..27 are written, each tagged with its index and ended
                    // by -9999, so a load restores only these. Any field added here must be read
                    // in the same place in loadState.
                    for (i = 17; i <= 27; i++)
                    {
                        if (units[i] != null && units[i].active)
                        {
                            dos.writeInt(i); 
                            
                            for (int k = 0; k < 6; k++)
                            {
                                dos.writeInt(units[i].needs[k]);
                            }
                            
                            dos.writeInt(units[i].minMorale);   
                            dos.writeInt(units[i].lastAction);     
                            dos.writeInt(units[i].lastTarget); 
                            dos.writeInt(units[i].tickCount);   
                            dos.writeInt(units[i].idleTicks);
                            dos.writeUTF(units[i].title);                     
                        }
                    }
                         
                    dos.writeInt(-9999); 
                    
                    for (i = 11; i <= 16; i++)
                    {
                        if (units[i] != null && units[i].active)
                        {
                            dos.writeInt(i); 
                            
                            for (int l = 0; l < 6; l++)
                            {
                                dos.writeInt(units[i].needs[l]);
                            }

                            dos.writeInt(units[i].waitTicks);     
                        }
                    }                
                          
                    dos.writeInt(-9999); 
                    dos.writeInt(units[10].active ? 1 : 0);     
                                   
                    dos.writeInt(level2); 
                    dos.writeInt(hitCount);      
                    
                    for (i = 0; i < 25; i++)
                    {
                        dos.writeInt(enabledFlags[i] ? 1 : 0);
                    }            
                            
                    dos.writeInt(hp); 
                    dos.writeInt(armor);        
                    dos.writeInt(countD);        
                    dos.writeInt(countE);        
                    dos.writeInt(coinTotal);        
                    dos.writeInt(experience);        
                    dos.writeInt(bossKills);        
                    dos.writeInt(failStreak);        
                    dos.writeInt(pickupCount);        
                    dos.writeInt(bonusCount);
                    
                    for (i = 0; i < 16; i++)
                    {
                        dos.writeInt(flags[i]);
                    }
                    
                    byte abyte0[] = bos.toByteArray();
                    dos.close();
                    bos.close(); 
                    Util.saveRecord("shoptwo", abyte0, 0);
                }
                catch (IOException ioexception)
                {
                }
            }
        }
    }

    /**
     * Returns true when "shopone" was read and flag is false, or when "shoptwo" was read to the
     * end. An IOException partway leaves the fields read so far assigned and returns false.
     */
    private boolean loadState(boolean flag)
    {
        boolean flag1 = false;
                
        try
        {
            byte abyte0[];

            if( (abyte0 = Util.loadRecord("shopone")) != null)
            {
                ByteArrayInputStream  binputStream;
                DataInputStream       dis;
                dis = new DataInputStream(binputStream = new ByteArrayInputStream(abyte0));
                playerName = dis.readUTF();
                
                paused = dis.readInt() == 1;
                flagN  = dis.readInt() == 1;
                
                dis.close();
                binputStream.close();
                
                if (!flag)
                {
                    flag1 = true;
                }
            }
        }
        catch (IOException ioexception)
        {
        }
        
        try
        {
            if (flag)
            {
                byte abyte0[]    = Util.loadRecord("shoptwo");
                if ( abyte0 != null) 
                {
                    int i = 0;
                    
                    ByteArrayInputStream  binputStream;
                    DataInputStream       dis;
                    dis = new DataInputStream(binputStream = new ByteArrayInputStream(abyte0));
                    balance = dis.readInt();
                    accumulatedPoints = dis.readInt();
                    dayCounter = dis.readInt();
                    level = dis.readInt();
                    // Uses flashTimer as it is before this load; at 190000 points or more the
                    // value is capped at 2.
                    difficulty2 = Math.min(2, (3 * (accumulatedPoints + flashTimer)) / 190000);

                    // The save stores difficulty3; its value is replayed as that many
                    // raiseDifficulty calls.
                    i = dis.readInt();

                    for (; i > 0; i--)
                    {
                        raiseDifficulty();
                    }

                    // Each saved frame is copied to its paired units, and unit 7 gets a third of
                    // unit 5's frame.
                    i = dis.readInt();
                    units[0].frame = i; 
                    units[2].frame = i; 
                    units[1].frame = i; 
                    i = dis.readInt(); 
                    units[4].frame = i; 
                    units[6].frame = i; 
                    i = dis.readInt(); 
                    units[5].frame = i; 
                    units[7].frame = i / 3; 
                    i = dis.readInt(); 
                    units[3].frame = i; 
                    energy = dis.readInt(); 
                    ammo = dis.readInt(); 
                    bombs = dis.readInt(); 
                    i = dis.readInt();
                    
                    // Unit records run until the -9999 marker. Each id must be a valid index into
                    // units, and the field order matches saveState exactly.
                    while (i != -9999)
                    {
                        units[i].active = true;

                        for (int i1 = 0; i1 < 6; i1++)
                        {
                            units[i].needs[i1] = dis.readInt();
                        }
                        units[i].minMorale = dis.readInt();    
                        units[i].lastAction = dis.readInt();       
                        units[i].lastTarget = dis.readInt();    
                        units[i].tickCount = dis.readInt();    
                        units[i].idleTicks = dis.readInt();  
                        units[i].title = dis.readUTF();                     
                        i = dis.readInt();
                    }
                    
                    for (i = dis.readInt(); i != -9999; i = dis.readInt())
                    {
                        units[i].active = true;

                        for (int j1 = 0; j1 < 6; j1++)
                        {
                            units[i].needs[j1] = dis.readInt();
                        }

                        units[i].waitTicks = dis.readInt();
                    }
                    units[10].active = dis.readInt() == 1;
                    level2 = dis.readInt();
                    hitCount = dis.readInt();    

                    for (i = 0; i < 25; i++)
                    {
                        enabledFlags[i] = dis.readInt() == 1;
                    }

                    hp = dis.readInt();    
                    armor = dis.readInt();       
                    countD = dis.readInt();     
                    countE = dis.readInt();     
                    coinTotal = dis.readInt();     
                    experience = dis.readInt();    
                    bossKills = dis.readInt();     
                    failStreak = dis.readInt();     
                    pickupCount = dis.readInt();     
                    bonusCount = dis.readInt();

                    for (i = 0; i < 16; i++ )
                    {
                        flags[i] = dis.readInt(); 
                    }
                    
                    dis.close();
                    binputStream.close();
                    flag1 = true;
                }
            }
        }
        catch (IOException ioexception)
        {
        }
        return flag1;
    }

    private void startStage(boolean flag)
    {
        // When flag is true, children 17..27 are also activated.
        int i = flag ? 27 : 16;

        for (int j = 10; j <= i; j++)
        {
            if (units[j] != null)
            {
                units[j].active = true;
                units[j].title  = units[j].name;
            }
        }

        raiseDifficulty();
        raiseDifficulty();
        
        if (flag)
        {
            units[11].waitTicks = 2;
            units[12].waitTicks = 2;
            units[16].waitTicks = 1;
        }
        
        buildCostTables();
        level = 18;
        accumulatedPoints = 190000;
        difficulty2 = 2;
        buildMenu();
        
        // Leaves the stage 10 points short of the 190000 maximum, at level 17, with 50000 added to
        // the balance.
        if (!flag)
        {
            balance += 50000;
            level = 17;
            accumulatedPoints = 189990;
        }
    }
}
