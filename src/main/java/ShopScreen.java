/*
 * Drives one screen through its state callbacks. A state id chooses which helper owns updates,
 * painting and input: the wrapped GameScreen panel, the shared Menu, the static highScores or the
 * premium-only TrialManager. setState records the state and refreshes the music, update ticks
 * timers and maps helper results to small return codes, and paintState draws the matching view.
 * Music is sent through Strings only when the computed track differs from the static
 * lastMusicTrack cache. The Dialog add wrappers filter options through isAllowed before
 * forwarding them. Eight keys typed in order in state 0 turn on a red screen outline and briefly
 * show a hint box.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen
{
    public GameScreen panel;
    private Image banner;
    /**
     * Countdown set to 3000 on entering state 19; update subtracts elapsed from it and returns
     * -2 once it drops below zero.
     */
    private int bannerTimer;
    private String message;
    /**
     * Same countdown as bannerTimer, but for state 20.
     */
    private int idleTimer;
    private Dialog layout;
    private int screenId;
    private static Image backdrop;
    private boolean exitRequested;
    private boolean showProgress;
    /**
     * Music track last sent to Strings, shared by all instances; -1 means stopped or not yet
     * set. The constructor and onBack reset it so the next code other than -1 is sent again.
     */
    public static int lastMusicTrack = -1;
    /**
     * While positive, update lowers it by elapsed and refreshes the music for screenId once it
     * reaches zero; setState sets it to 200 when the previous state was 22 or 23.
     */
    public int musicDelay;
    /**
     * Set when LinkChecker.update reports 1, then consumed by the next setState, which skips
     * its music step that one time.
     */
    private boolean pendingClose;
    private boolean soundEnabled;
    /**
     * Values compared against the low four bits of key codes; the last eight keys typed in state 0
     * must equal these, in order, for the outline and hint to appear.
     */
    private static final int[] comboSequence = new int[] {
        7, 3, 8, 7, 8, 6, 7, 3
    };
    private boolean outlined;
    /**
     * Circular buffer of the same length as comboSequence; inputIndex counts every stored key and
     * is only used modulo that length.
     */
    private int inputHistory[];
    private int inputIndex;
    private Dialog hintBox;
    /**
     * Countdown set to 3000 by the key sequence; hintBox is painted only while it is positive, and
     * update lowers it by elapsed.
     */
    private int hintTime;
    /**
     * True when Strings.getConfig(5) gave a non-null value; without it, widget 5 of panel 0 is
     * hidden by isAllowed.
     */
    private boolean hasBonus;
    public static boolean premium;
    /**
     * Only set when premium is true, from whether the controller has a label; isAllowed and
     * addTextItem both test it together with premium.
     */
    private boolean hasAltText;
    public static HighScores highScores;
    private TrialManager premiumPanel;
    /**
     * Set by queueAction; the next update returns 17 once and clears it.
     */
    private boolean queuedAction;
    /**
     * Result of premiumPanel.handleKey(2) on entering state 29; isActionEnabled(29) needs it as well
     * as premium.
     */
    private boolean premiumReady;
    /**
     * Tracks whether hintBox is currently built, so ensureLayout(0) builds it at most once until
     * onLeave discards it.
     */
    private boolean built;
    /**
     * Cached across menu openings, so the icons are loaded only once.
     */
    private static Image tabIcons[];
    public boolean compact;

    public ShopScreen(DCShop shop, OutlinedFont highlightStyle, OutlinedFont plainStyle, OutlinedFont labelStyle)
    {
        compact = false;
        musicDelay = 0;
        inputHistory = new int[comboSequence.length];
        panel = new GameScreen(labelStyle);
        hasBonus = Strings.getConfig(5) != null;
        premium = Strings.getConfig(10) != null;
        highScores = Strings.createHighScores();
        // premiumPanel is created only when premium is set; otherwise it stays null and hasAltText
        // stays false.
        if(premium)
        {
            premiumPanel = Strings.createController();
            hasAltText = premiumPanel.getTitle() != null;
        }
        lastMusicTrack = -1;
    }

    private void buildLayout()
    {
        int screenW = Strings.width();
        int screenH = Strings.height();
        // The box takes three quarters of each dimension, less the bar height vertically, and is
        // centred. For a 240-pixel width, boxW = 240 - 60 = 180 and boxX = (240 - 180) >> 1 = 30,
        // because minus binds tighter than the shift.
        int boxW = screenW - (screenW >> 2);
        int boxH = screenH - (screenH >> 2) - Strings.barHeight();
        int boxX = screenW - boxW >> 1;
        int boxY = screenH - boxH >> 1;
        // Holds a single option showing Strings.get(41), then a command and a style; it is drawn
        // only in state 0 while hintTime is positive.
        hintBox = new Dialog();
        hintBox.init(1, 1, 3);
        hintBox.addOption(0, 1, Strings.get(41), (Image[])null, -1);
        hintBox.setCommand(1, 0);
        hintBox.setStyle(4);
        hintBox.setBounds(boxX, boxY, boxW, boxH);
    }

    public final void onBack()
    {
        // Only the state-27 view records the request; update consumes it on its next call in
        // state 27.
        if(screenId == 27)
            exitRequested = true;
        lastMusicTrack = -1;
    }

    public final int update(int key, int elapsed)
    {
        int result;
        // A music refresh deferred by setState runs here once the delay has used up, before the
        // state is dispatched.
        if(musicDelay > 0)
        {
            musicDelay -= elapsed;
            if(musicDelay <= 0)
                updateMusic(screenId);
        }
        if(premium)
        {
            // A queued premium action takes precedence over everything else and is returned once
            // as 17, before any timers or helpers run.
            if(queuedAction)
            {
                queuedAction = false;
                return 17;
            }
            // In premium mode GameMidlet.requestRedraw runs in every state but 27; in state 27 it still
            // runs when the panel is on screen 36, 37 or 38.
            if(key != 27 || panel.state == 36 || panel.state == 37 || panel.state == 38)
                GameMidlet.requestRedraw();
        }
        switch(key)
        {
        case 19: // '\023'
            // With bannerTimer at 3000 and an elapsed of 100 per call, -2 comes on the 31st call,
            // when the value reaches -100. If handleEvent has zeroed it, the next call with a
            // positive elapsed ends it, but an elapsed of 0 does not.
            bannerTimer -= elapsed;
            if(bannerTimer < 0)
                return -2;
            break;

        case 20: // '\024'
            idleTimer -= elapsed;
            if(idleTimer < 0)
                return -2;
            break;

        case 21: // '\025'
            if(highScores.handleInput(elapsed) != 0)
                return -3;
            break;

        case 23: // '\027'
            int menuResult;
            // Any nonzero menu result ends as -3; a result of 1 also sets pendingClose so the next
            // setState skips its music refresh.
            if((menuResult = LinkChecker.update(elapsed)) != 0)
            {
                if(menuResult == 1)
                    pendingClose = true;
                return -3;
            }
            break;

        case 24: // '\030'
        case 25: // '\031'
        {
            if(premium)
            {
                int ctrlResult;
                if((ctrlResult = premiumPanel.update(elapsed)) != 0)
                    return -2;
            }
            break;
        }

        case 26: // '\032'
            if(premiumPanel.update(elapsed) == 4)
                return -2;
            break;

        case 27: // '\033'
        {
            // A back request from onBack returns 1 unless the panel is on one of the listed
            // screens, in which case it returns -1. Either way the panel is not advanced on this
            // call.
            if(exitRequested)
            {
                exitRequested = false;
                if(panel.state != 3 && panel.state != 27 && panel.state != 28 && panel.state != 29 && panel.state != 2 && panel.state != 36 && panel.state != 0)
                    return 1;
                return -1;
            }
            // Panel results map as follows: 1 gives 1, 3 gives 2, 2 gives -2, and 4 refreshes the
            // music for state 27 and then falls through to -1.
            if((result = panel.update(elapsed)) == 1)
                return 1;
            if(result == 3)
                return 2;
            if(result == 4)
                updateMusic(27);
            else
            if(result == 2)
                return -2;
            break;
        }

        default:
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 22: // '\026'
            break;
        }
        // Only calls that reach the end lower hintTime; calls that return early leave it
        // unchanged.
        if(hintTime > 0)
            hintTime -= elapsed;
        return -1;
    }

    public final void paintState(int state, Graphics g)
    {
        int screenW = Strings.width();
        int screenH = Strings.height();
        switch(state)
        {
        case 19: // '\023'
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the banner is centred on the
            // screen.
            g.drawImage(banner, Strings.width() >> 1, Strings.height() >> 1, 3);
            break;

        case 20: // '\024'
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            // A loaded backdrop replaces the text; otherwise message is wrapped to nine tenths of
            // the screen width.
            if(backdrop != null)
            {
                g.drawImage(backdrop, screenW / 2, screenH / 2, 3);
                break;
            }
            String lines[] = Dialog.wrap(message, panel.font, 9 * screenW / 10);
            // The block is centred vertically. With 3 lines and a 12-pixel font on a 320-pixel
            // screen, the first line starts at (320 - 36) >> 1 = 142 and each later line is 13
            // pixels lower.
            for(int i = 0; i < lines.length; i++)
                panel.font.drawString(g, lines[i], screenW >> 1, (screenH - (lines.length * g.getFont().getHeight()) >> 1) + i * (g.getFont().getHeight() + 1), 17);

            break;

        case 0: // '\0'
            if(hintBox != null && hintTime > 0)
                hintBox.paint(g);
            // fall through

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 65536: 
            paintBackground(g);
            break;

        case 23: // '\027'
            paintBackground(g);
            LinkChecker.paint(g);
            break;

        case 24: // '\030'
        case 25: // '\031'
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            premiumPanel.paint(g);
            break;

        case 27: // '\033'
            panel.paint(g);
            break;

        case 21: // '\025'
            paintBackground(g);
            highScores.paint(g);
            break;

        case 26: // '\032'
            premiumPanel.paint(g);
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 18: // '\022'
        case 22: // '\026'
        default:
            break;
        }
        // These overlays follow every state, so the red outline from the key sequence frames
        // whatever the state drew.
        if(showProgress)
            drawProgressBar(g, 50, false);
        if(outlined)
        {
            g.setColor(0xff0000);
            g.drawRect(0, 0, screenW - 1, screenH - 1);
        }
    }

    /**
     * Runs the entry work for the state, then the music step, then stores layout and screenId;
     * the delayed refresh in update and setSoundEnabled later read that stored screenId.
     */
    public final void setState(int prevState, int state, Dialog layout)
    {
        switch(state)
        {
        case 19: // '\023'
            message = Strings.get(19);
            // Starts the countdown that update runs down and handleEvent can cut short.
            bannerTimer = 3000;
            break;

        case 20: // '\024'
            idleTimer = 3000;
            break;

        case 21: // '\025'
            highScores.setOrientation(0);
            break;

        case 26: // '\032'
            premiumPanel.handleKey(4);
            break;

        case 27: // '\033'
            exitRequested = false;
            panel.requestSoftKeyRefresh();
            break;

        case 29: // '\035'
            // The result of handleKey(2) is kept for isActionEnabled(29); when premium is false,
            // premiumReady keeps its earlier value.
            if(premium)
                premiumReady = premiumPanel.handleKey(2);
            break;

        case 22: // '\026'
        case 28: // '\034'
        default:
            break;
        }
        // Exactly one path runs. A pending close from the menu suppresses the refresh, a return
        // from state 22 or 23 defers it by 200 through musicDelay, and any other entry refreshes
        // for the new state at once.
        if(pendingClose)
            pendingClose = false;
        else
        if(prevState == 23 || prevState == 22)
            musicDelay = 200;
        else
            updateMusic(state);
        this.layout = layout;
        screenId = state;
    }

    private void enterLayout()
    {
        buildLayout();
        built = true;
    }

    private void exitLayout()
    {
        // Clearing built together with hintBox lets the next ensureLayout(0) rebuild the box.
        hintBox = null;
        built = false;
    }

    public final void handleEvent(int state, int keyCode, int handled)
    {
        int key = Strings.keyAction(keyCode);
        // True when handled is 0 and the mapped action is 53, or when handled is 3 and
        // Strings.commandType gives 0 for the code.
        boolean confirmed = (handled == 0 && key == 53) || (handled == 3 && Strings.commandType(keyCode) == 0);
        switch(state)
        {
        default:
            break;

        case 6: // '\006'
            return;

        case 22: // '\026'
            return;

        case 19: // '\023'
            // Zeroing the countdown makes the next update with a positive elapsed return -2
            // early.
            if(confirmed)
                bannerTimer = 0;
            break;

        case 20: // '\024'
            if(confirmed)
                idleTimer = 0;
            break;

        case 21: // '\025'
            highScores.handleKey(keyCode, handled);
            return;

        case 23: // '\027'
            LinkChecker.handleEvent(keyCode, handled);
            return;

        case 24: // '\030'
        case 25: // '\031'
            premiumPanel.pointerPressed(keyCode, handled);
            return;

        case 26: // '\032'
            premiumPanel.pointerPressed(keyCode, handled);
            return;

        case 27: // '\033'
            panel.queueKeyEvent(keyCode, handled);
            return;

        case 0: // '\0'
            if(handled == 0)
            {
                if(Strings.getConfig(16) != null)
                {
                    // Stores the low four bits of the key code in the slot after the previous one,
                    // overwriting the oldest of the last eight keys.
                    inputHistory[inputIndex % comboSequence.length] = keyCode & 0xf;
                    // Compare the most recent keys with comboSequence
                    boolean mismatch = false;
                    // Starting at inputIndex + 1 reads the buffer from oldest to newest, so a
                    // match needs the last eight keys to equal comboSequence in order. After the
                    // eighth key, inputIndex is 7 and slots 0 to 7 are read. Unfilled slots hold
                    // 0, which never equals the first value 7, so fewer than eight keys cannot
                    // match.
                    for(int i = 0; i < comboSequence.length && !mismatch; i++)
                    {
                        if(inputHistory[(inputIndex + i + 1) % comboSequence.length] != comboSequence[i])
                            mismatch = true;
                    }

                    if(!mismatch)
                    {
                        outlined = true;
                        panel.enableCheats();
                        hintTime = 3000;
                    }
                    inputIndex++;
                }
                return;
            }
            // fall through

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
            break;
        }
    }

    public final boolean isActionEnabled(int actionId)
    {
        // Only action 29 can be enabled, and only when premium and premiumReady are both true.
        switch(actionId)
        {
        case 28: // '\034'
            return false;

        case 29: // '\035'
            return premium && premiumReady;
        }
        return false;
    }

    public final void paintWithLayout(int state, Graphics g, Dialog layout)
    {
        // Wide layouts do not cover the whole screen, so the screen is cleared to white before
        // they paint.
        if(isWide(layout))
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Strings.width(), Strings.height());
        }
        layout.paint(g);
        if(state == 0 && hintBox != null && hintTime > 0)
            hintBox.paint(g);
    }

    private static void paintBackground(Graphics g)
    {
        Dialog.drawBox(g, 0, 0, Strings.width(), Strings.height(), 0xd1f9ff, 0xa4ebff, 2);
    }

    public final void handleCommand(int cmd)
    {
        switch(cmd)
        {
        default:
            break;

        case 6: // '\006'
        case 12: // '\f'
            boolean soundOn = false;
            // Command 6 reads layout value 0 and command 12 reads value 1, the same indices
            // setupItem selects for cells 3 and 8; a nonzero value turns the sound on.
            if(layout.getValue(cmd != 6 ? 1 : 0) != 0)
                soundOn = true;
            setSoundEnabled(soundOn);
            break;

        case 9: // '\t'
            setSoundEnabled(true);
            break;

        case 10: // '\n'
            setSoundEnabled(false);
            break;

        case 3: // '\003'
            panel.reset();
            highScores.clearScores();
            break;

        case 11: // '\013'
            panel.updateSoftKeys();
            break;

        case 0: // '\0'
            // Outside the tutorial (tutorialStage -1) saveState(true) runs first; panel.state is then set to -1 in
            // either case.
            if(panel.tutorialStage < 0)
                panel.saveState(true);
            panel.state = -1;
            break;

        case 16: // '\020'
            GameMidlet.getInstance().quitting = true;
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 7: // '\007'
        case 8: // '\b'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 5: // '\005'
            break;
        }
    }

    public final String localize(String text)
    {
        return text;
    }

    public final void setupItem(int cellId, Dialog layout, int phase)
    {
        if(phase == 1)
        {
            switch(cellId)
            {
            case 5: // '\005'
                layout.init(null, panel.font, panel.font);
                // fall through

            default:
            case 0: // '\0'
                break;
            }
        }
        // For phase 2, the option selected at index 0 or 1 mirrors soundEnabled, which handleCommand 6
        // and 12 read back.
        if(phase == 2)
            switch(cellId)
            {
            default:
                break;

            case 3: // '\003'
                layout.setState(0, soundEnabled ? 1 : 0);
                break;

            case 8: // '\b'
                layout.setState(1, soundEnabled ? 1 : 0);
                break;
            }
    }

    public final boolean isGroupPersistent(int kind)
    {
        if(kind == 0)
            return true;
        return false;
    }

    public final int getStatus(int kind)
    {
        switch(kind)
        {
        case 2: // '\002'
        default:
            return 0;

        case 0: // '\0'
            if(!built)
                return 1;
            break;
        }
        return 0;
    }

    public final void ensureLayout(int kind)
    {
        switch(kind)
        {
        case 0: // '\0'
            if(!built)
                enterLayout();
            break;

        case 1: // '\001'
        default:
            break;
        }
    }

    public final void onLeave(int kind, int nextKind)
    {
        switch(kind)
        {
        case 0: // '\0'
            // A next kind of 1 keeps the hint box; any other discards it and clears built.
            if(nextKind != 1)
                exitLayout();
            break;

        case 1: // '\001'
        default:
            break;
        }
    }

    public final int getStepCount(int state)
    {
        // Maps 19 to 2, 23 to 1 and every other state to 0.
        switch(state)
        {
        default:
        case 0: // '\0'
        case 20: // '\024'
            return 0;

        case 19: // '\023'
            return 2;

        case 23: // '\027'
            return 1;
        }
    }

    public final void setResource(int idx, int step)
    {
        switch(idx)
        {
        default:
        case 0: // '\0'
        case 20: // '\024'
            return;

        case 19: // '\023'
            // step 0 fills the instance banner drawn in state 19. step 1 fills the static
            // backdrop, which state 20 then shows in place of the wrapped message.
            if(step == 0)
                banner = Sprite.create(131271, 0, 1);
            else
            if(step == 1)
                backdrop = Strings.loadImage(65537);
            break;

        case 23: // '\027'
            loadMenuItems();
            break;
        }
    }

    public final void releaseResource(int idx)
    {
        switch(idx)
        {
        default:
        case 21: // '\025'
        case 22: // '\026'
        case 24: // '\030'
        case 25: // '\031'
            break;

        case 19: // '\023'
            banner = null;
            break;

        case 20: // '\024'
            // backdrop is static, so clearing it here affects every instance.
            message = null;
            backdrop = null;
            break;
        }
    }

    private void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        // The Strings music and sound volumes both become 3 when enabled and 0 otherwise; the
        // state-dependent track is then recomputed. For state 8, track 65543 is played once after
        // the refresh, so it comes after any stopMusic that the refresh issues.
        if(enabled)
        {
            Strings.setMusicVolume(3);
            Strings.setSoundVolume(3);
        } else
        {
            Strings.setMusicVolume(0);
            Strings.setSoundVolume(0);
        }
        updateMusic(screenId);
        if(enabled && screenId == 8)
            Strings.playMusic(65543, 1);
    }

    private void updateMusic(int state)
    {
        if(!compact)
        {
            Display.getDisplay(GameMidlet.getInstance()).getCurrent().getWidth();
            Display.getDisplay(GameMidlet.getInstance()).getCurrent().getHeight();
        }
        // With sound disabled the track stays -1. In state 27 it depends on panel.state: 36, 37,
        // 38, 29 and 28 keep -1, while 7, 32 and 25 give 65541, and any other screen gives 65540.
        int track = -1;
        if(soundEnabled)
            switch(state)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 4: // '\004'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 65536: 
                track = 65542;
                break;

            case 3: // '\003'
            case 18: // '\022'
                track = 65542;
                break;

            case 21: // '\025'
                track = 65542;
                break;

            case 27: // '\033'
                if(panel.state != 36 && panel.state != 37 && panel.state != 38 && panel.state != 29 && panel.state != 28)
                {
                    if(panel.state != 7 && panel.state != 32 && panel.state != 25)
                        track = 65540;
                    else
                        track = 65541;
                }
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 19: // '\023'
            case 20: // '\024'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            default:
                track = -1;
                break;
            }
        // Strings is called only when the track changes; -1 becomes stopMusic, and any other
        // track is played with playMusic, looping (-1).
        if(track != lastMusicTrack)
        {
            if(track == -1)
                Strings.stopMusic();
            else
                Strings.playMusic(track, -1);
            lastMusicTrack = track;
        }
    }

    public final void queueAction()
    {
        if(premium)
            queuedAction = true;
    }

    public final void onResume()
    {
        // Pausing stopped the music and onBack cleared lastMusicTrack, so this sends the current
        // state's track again.
        updateMusic(screenId);
    }

    private static boolean isWide(Dialog layout)
    {
        // Styles 4 and 5 are the measured, centred layouts in layoutPanel, and the ones
        // paintWithLayout clears behind.
        return layout.style == 4 || layout.style == 5;
    }

    private boolean isAllowed(int panelId, int widgetId)
    {
        // Lists the panel and widget pairs to hide; some depend on flags. Widget 5 of panel 0
        // needs hasBonus, widget 0 of panel 0 needs both premium and hasAltText, and panel 2 shows
        // widget 1 only when premium and widget 0 only when not.
        boolean hidden = (panelId == 1 && widgetId == 7) || (panelId == 3 && widgetId == 2) || (panelId == 8 && widgetId == 3) || (panelId == 3 && widgetId == 3) || (panelId == 0 && widgetId == 6) || (!hasBonus && panelId == 0 && widgetId == 5) || (panelId == 3 && widgetId == 1) || (panelId == 8 && widgetId == 2) || ((!premium || !hasAltText) && panelId == 0 && widgetId == 0) || (!premium && panelId == 2 && widgetId == 1) || (premium && panelId == 2 && widgetId == 0);
        if(!hidden)
            return true;
        return false;
    }

    public final void addItem(int panelId, Dialog layout, int type, int maxItems, int gap)
    {
        layout.init(type, maxItems, gap);
    }

    public final void setLabel(Dialog layout, String text, Sprite sprite, int align)
    {
        // A sprite, when given, replaces the text, which is then passed as null.
        layout.addLabel(sprite == null ? text : null, sprite, align);
    }

    public final void setLabelImage(Dialog layout, String text, Image icon, int align)
    {
        // An icon, when given, replaces the text in the same way.
        layout.addLabel(icon == null ? text : null, icon, align);
    }

    public final void setItemFlag(Dialog layout, int command, int slot)
    {
        layout.setCommand(command, slot);
    }

    public final void setItemValue(Dialog layout, int style)
    {
        layout.setStyle(style);
    }

    public final void addTextItem(int panelId, Dialog layout, int widgetId, int type, String imageText, Sprite sprite, int action)
    {
        if(!isAllowed(panelId, widgetId))
            return;
        // Panel 0 relabels widget 0 with the controller's label under premium and hasAltText, the
        // same condition isAllowed needs to show it, and relabels widget 2 with highScores's label.
        if(panelId == 0)
        {
            if(widgetId == 0)
            {
                if(premium && hasAltText)
                    imageText = premiumPanel.getTitle();
            } else
            if(widgetId == 2)
                imageText = highScores.getTitle();
        }
        layout.addOption(widgetId, type, imageText, sprite, action);
    }

    public final void addTextItem(int panelId, Dialog layout, int widgetId, int type, String text, Image icons[], int action)
    {
        if(!isAllowed(panelId, widgetId))
            return;
        layout.addOption(widgetId, type, text, icons, action);
    }

    public final void addListItem(int panelId, Dialog layout, int widgetId, String text, Sprite tagSprite, String items[], Sprite itemSprite, int action)
    {
        if(!isAllowed(panelId, widgetId))
            return;
        layout.addListOption(widgetId, text, tagSprite, items, itemSprite, action);
    }

    public final void addListItem(int panelId, Dialog layout, int widgetId, String text, Image tagIcons[], String items[], Image itemIcons[], int action)
    {
        if(!isAllowed(panelId, widgetId))
            return;
        layout.addListOption(widgetId, text, tagIcons, items, itemIcons, action);
    }

    public final void addDualItem(Dialog layout, int widgetId, int x, String leftText, String rightText, Sprite sprite, int step, int action)
    {
        layout.addDualLabel(widgetId, x, leftText, rightText, sprite, step, action);
    }

    public final void addDualItem(Dialog layout, int widgetId, int x, String leftText, String rightText, Image icons[], int step, int action)
    {
        layout.addDualLabel(widgetId, x, leftText, rightText, icons, step, action);
    }

    public final void addRangeItem(int panelId, Dialog layout, int widgetId, String text, Sprite sprite, int first, int step, int action)
    {
        // Dialog has no range item, so it is added as a selectable option; first and step are
        // not shown.
        addTextItem(panelId, layout, widgetId, 0, text, sprite, action);
    }

    public final void addRangeItem(int panelId, Dialog layout, int widgetId, String text, Image icons[], int first, int step, int action)
    {
        addTextItem(panelId, layout, widgetId, 0, text, icons, action);
    }

    public final void layoutPanel(Dialog layout)
    {
        int totalW;
        int totalH;
        int startX;
        int startY;
        // Wide layouts are measured and centred in the height above the bar; a 200-wide layout on
        // a 240-wide screen starts at x = (240 - 200) >> 1 = 20. Other layouts fill the whole
        // screen from 0, 0.
        if(isWide(layout))
        {
            int screenW = Strings.width();
            int availH = Strings.height() - Strings.barHeight();
            totalW = layout.measureWidth(screenW);
            totalH = layout.measureHeight(totalW, availH);
            startX = screenW - totalW >> 1;
            startY = availH - totalH >> 1;
        } else
        {
            totalW = Strings.width();
            totalH = Strings.height();
            startX = 0;
            startY = 0;
        }
        layout.setBounds(startX, startY, totalW, totalH);
    }

    public final boolean isSkippable(int idx)
    {
        // States 5, 19 and 20 are not selectable; every other index is.
        switch(idx)
        {
        default:
            return true;

        case 5: // '\005'
        case 19: // '\023'
        case 20: // '\024'
            return false;
        }
    }

    private static void loadMenuItems()
    {
        String items[] = {
            Strings.get(64), Strings.get(65), Strings.get(66), Strings.get(2)
        };
        String captions[] = {
            Strings.get(67), Strings.get(68), Strings.get(69), Strings.get(63)
        };
        // Icons are loaded on the first menu opening and kept in the static tabIcons; the fourth
        // entry has no icon.
        if(tabIcons == null)
            tabIcons = new Image[] {
                Strings.loadImage(-1), Strings.loadImage(-1), Strings.loadImage(-1), null
            };
        LinkChecker.open(items, null, captions, tabIcons);
    }

    public static void drawProgressBar(Graphics g, int progress, boolean compact)
    {
        int width = Strings.width();
        int height = Strings.height();
        // compact (true for the game's own loading screen) chooses between a plain white fill and
        // the same two-colour box that paintBackground draws.
        if(!compact)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
        } else
        {
            Dialog.drawBox(g, 0, 0, width, height, 0xd1f9ff, 0xa4ebff, 2);
        }
        // For a 240 x 320 screen and progress 50: barWidth is 160, barHeight is max(5, 6) = 6 and
        // barX is 40. fillWidth is 159 * 50 / 100 = 79 pixels inside the one-pixel outline.
        int barWidth = 2 * width / 3;
        int barHeight = Math.max(height >> 6, 6);
        int barX = width - barWidth >> 1;
        int barY = height - barHeight >> 1;
        int fillWidth = (barWidth - 1) * progress / 100;
        g.setColor(0x6f92b2);
        g.drawRect(barX, barY, barWidth, barHeight);
        g.setColor(0x6f92b2);
        g.fillRect(barX + 1, barY + 1, fillWidth, barHeight - 1);
    }

    public final int takePendingCommand()
    {
        // Consumes GameScreen.debugMode once: the first call after it is set clears it and returns
        // GameScreen.suspendCount, and later calls return -1.
        if(GameScreen.debugMode)
        {
            GameScreen.debugMode = false;
            return GameScreen.suspendCount;
        }
        return -1;
    }

}
