/*
 * Runs a whole Sudoku game on one MIDP Canvas as a screen state machine. The integer state picks
 * which draw method paint calls, which handler keyPressed calls and which soft-key commands
 * rebuildCommands shows. setScreen is the one way states change: it resets the selection, sets the
 * screen's list and refreshes the commands. A background loop in run counts down the title screen,
 * keeps the game clock every 40 ms and repaints. Board data, settings and statistics live in the
 * preference object of SudokuDeluxe; loadGame points the board arrays at it, so each move edits
 * the saved game directly. Cells are numbered 1 to 81 row by row, and everything past the loading
 * screen needs loadImages to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import temp.SudokuDeluxe;

/**
 * Implements Runnable so that loopThread can run the clock loop. keyPressed, commandAction and the
 * splash countdown in run all synchronize on this canvas, so key input and the loop never change
 * state at the same time.
 */
public final class SudokuCanvas
        extends Canvas
        implements CommandListener, Runnable {

    /**
     * The midlet passed to the constructor; its pref and font give the settings and texts. Much of
     * the code reaches preference data through SudokuDeluxe.instance instead.
     */
    private SudokuDeluxe game;
    /**
     * Screen number, 0 to 16, switched on by paint, keyPressed and rebuildCommands. 0 is loading,
     * 3 title, 6 main menu, 11 statistics, 14 the board and 16 the reset check. setScreen has no
     * case for 11, so that screen keeps whatever currentItems held before.
     */
    private int state = 0;
    /**
     * Soft-key commands, built once in the constructor; rebuildCommands removes all eight and adds
     * back those the current state needs.
     */
    private Command nextCommand;
    private Command selectCommand;
    private Command cancelCommand;
    private Command menuCommand;
    private Command exitCommand;
    private Command infoCommand;
    private Command aboutCommand;
    private Command rulesCommand;
    /**
     * Extra height taken off or added in every menu and text-area layout formula; at 0 it changes
     * nothing.
     */
    public int extraHeight = 0;
    /**
     * Colours are 0xRRGGBB values for Graphics.setColor; these fields are used by the loading bar,
     * the full-screen image screens and the two-tone title bar.
     */
    public int backgroundColor = 0xF4AF80;
    public int frameColor = 0xffffff;
    public int fillColor = 0xF4AF80;
    public int introColor = 0xffffff;
    public int splashColor = 0xffffff;
    public int titleColor = 0xffffff;
    public int topBarColor = 0xFF9713;
    public int outlineColor = 0xffffff;
    public int lowerBarColor = 0xFF8A11;
    public int highlightColor = 0xFFDC5E;
    /**
     * Height of one menu row: the font height plus 2 px, so each frame row has a pixel above and
     * below its text.
     */
    public int lineHeight = TextUtil.fontHeight + 2;
    /**
     * Extra width added on each side of the widest text when a menu would otherwise be narrower
     * than that text.
     */
    public int columnPadding = TextUtil.spacing;
    /**
     * Menus are at least the screen width minus twice this margin; the loading bar also sits this
     * far from each edge.
     */
    public int sideMargin = 30;
    /**
     * Vertical space left under the header image images[21] before the title bar, text pages or
     * menus begin.
     */
    public int gap = 12;
    // source rectangles {x, y, width, height} in "menu.png"
    public int spriteRects[][] = {
            {0, 16, 24, 17},
            {40, 16, 24, 17},
            {24, 0, 16, 16},
            {24, 33, 16, 16},
            {0, 0, 24, 16},
            {40, 0, 24, 16},
            {0, 33, 24, 16},
            {40, 33, 24, 16},
            {64, 0, 14, 17},
            {64, 17, 14, 17},
            {19, 66, 9, 7},
            {28, 66, 9, 7},
            {37, 66, 7, 9},
            {44, 66, 7, 9},
            {24, 16, 16, 17},
            {0, 49, 24, 17},
            {40, 49, 24, 17},
            {24, 49, 16, 17}};
    /**
     * Padding above and below the title text inside the two-tone title bar.
     */
    private int innerGap = 2;
    /**
     * Left and right margin of wrapped text on the scroll pages; initScroll counts lines at the
     * same narrowed width.
     */
    private int textMargin = 5;
    /**
     * Set on first reaching the main menu or the board. After that, the language and sound screens
     * return to options (10) instead of moving on, and they also get the cancel command.
     */
    private boolean mainMenuReached = false;
    /**
     * Scroll window of a text page, set by initScroll: the total line count, how many lines fit,
     * the 1-based first and last lines shown, and the pixel height of the text area.
     */
    private int scrollLineCount = 0;
    private int scrollVisibleLines = 0;
    private int scrollFirstLine = 0;
    private int scrollLastLine = 0;
    private int scrollHeight = 0;
    /**
     * Highlighted row of the list on screen. setScreen resets it to 0. On the board it also serves
     * the game menu, the win panel and the new-game panel in turn.
     */
    private int selectedIndex = 0;
    /**
     * This array and the other item arrays hold indices into game.font.texts, one per row, top to
     * bottom. soundItems row 0 means sound on, matching handleSoundKey.
     */
    private int[] soundItems = {3, 4};
    private int soundTitleIndex = 2;
    private int[] languageItems = {5, 6, 7, 8, 9};
    /**
     * Row order matches handleMainMenuKey: continue or new game, statistics, options, the page
     * shown in state 9, the page shown in state 8, then exit.
     */
    private int[] mainMenuItems = {13, 14, 15, 16, 17, 18};
    /**
     * Drawn with no row highlighted; drawStatistics writes the two values of the chosen level over
     * this frame, near rows 1 and 3.
     */
    private int[] statsItems = {49, 47, 51, 47};
    /**
     * Level names shown on the statistics screen; levelIndex picks one and also chooses the row of
     * pref.stats shown, cycled by left and right.
     */
    private int[] levelItems = {33, 34, 35};
    private int levelIndex = 0;
    /**
     * Rows of state 12: row 0 resumes the saved game, row 1 opens the new-game settings.
     */
    private int[] pauseItems = {30, 31};
    private int pauseTitleIndex = 29;
    private int settingsTitleIndex = 31;
    private int[] confirmItems = {3, 4};
    private int confirmTitleIndex = 19;
    private int[] resetItems = {3, 4};
    private int resetTitleIndex = 53;
    /**
     * Rows of the options screen: sound (state 5), language (state 4), reset statistics (state
     * 16).
     */
    private int[] optionsItems = {20, 21, 22};
    private int optionsTitleIndex = 15;
    /**
     * Set by setScreen for most screens; handlePauseKey wraps its selection with this array's
     * length.
     */
    private int[] currentItems;
    /**
     * Rows of the new-game settings: level, timer, and start, which has no values. settingsValues
     * lists the value texts of every row end to end, so row 1's values begin after
     * settingsCounts[0] entries.
     */
    private int[] settingsItems = {32, 36, 37};
    private int[] settingsValues = {33, 34, 35, 3, 4};
    private int[] settingsCounts = {ValueFormat.levelCount, 2, 0}; // number of values of each entry
    private int[] settingsIndices = {0, 0, 0}; // selected value of each entry
    /**
     * Game menu rows, as handleGameKey reads them: resume, highlight lines, show errors, show
     * solution, new game, back to main menu. Only rows 1 and 2 have values, two each, from
     * gameMenuValues. gameMenuIndices holds the value shown for each row and changes together with
     * the preference it stands for.
     */
    private int[] gameMenuItems = {38, 39, 40, 41, 42, 12};
    private int[] gameMenuValues = {3, 4, 3, 4};
    private int[] gameMenuCounts = {0, 2, 2, 0, 0, 0};
    private int[] gameMenuIndices = {0, 0, 0, 0, 0, 0};
    /**
     * Nine win-panel rows: row 5 is drawn as the elapsed time instead of its text, and rows 7 and
     * 8 are the two choices (selectedIndex plus 7).
     */
    private int[] winItems = {43, 44, 45, 47, 46, 47, 47, 42, 12};
    private int[] newGameItems = {3, 4};
    private int newGameTitleIndex = 31;
    /**
     * Image names by slot in images; loading skips the "" slots, and slot 1 is filled from its own
     * path after the loop. Draw code reads slots by number, so this order must not change.
     */
    private String[] imageNames = {"exl.png", "", "", "menu.png", "fond.png", "gomme.png", "grand.png",
            "picmenu.png", "petit.png", "stylo.png", "crayon.png", "noir.png", "blanc.png",
            "red.png", "green.png", "gris.png", "smallchiffre.png", "", "policetime.png", "",
            "grille.png", "bandeau.png", "sudoku.png", "texturerayures.png", "couleur-menu.png",
            "bandenoire.png", "", "tramepause.png", "signes.png"};
    private Image[] images;
    /**
     * Loading steps done so far; drawLoading fills the bar by loadedCount / imageCount. With 29
     * names, a full load makes 30 steps and fills it.
     */
    private int loadedCount = 0;
    private int imageCount = imageNames.length + 1; // one step before the images, then one per image
    /**
     * Wall-clock time at which the game clock would read zero, so elapsed time is lastTickTime
     * minus gameStartTime. While paused, run moves it forward by each tick's length so paused time
     * is not counted.
     */
    private long gameStartTime = System.currentTimeMillis();
    /**
     * Time of the last loop tick; the next tick measures the jump from here.
     */
    private long lastTickTime = gameStartTime;
    /**
     * Milliseconds played, from the previous tick; updateTimer turns it into timeText.
     */
    private long elapsedTime = 0;
    private long currentTime = gameStartTime;
    /**
     * True while the clock must stand still: in menus, on the solution view, after a win, with the
     * timer turned off, and before any game is loaded.
     */
    private boolean timerPaused = true;
    /**
     * Clock text as "MM:SS", drawn one glyph at a time from images[18] in the top bar and on the
     * win panel.
     */
    private String timeText = "00:00";
    private long minutesTens;
    private long minutesOnes;
    private long secondsTens;
    private long secondsOnes;
    /**
     * Milliseconds per splash or title screen; run takes 40 from splashRemaining each tick, so
     * 2000 lasts 50 ticks.
     */
    public int splashDuration = 2000;
    public int splashRemaining = splashDuration;
    /**
     * Created in the constructor, which does not start it; run loops while running stays true.
     */
    public Thread loopThread;
    public boolean running = true;
    /**
     * When true, run neither updates the clock text nor repaints; set when leaving the board for
     * the main menu.
     */
    private boolean timerFrozen = false;
    /**
     * Counts loop ticks so garbage collection is asked for once every 20 ticks.
     */
    private int frameCounter = 0;
    /**
     * Set by keyPressed before any handler runs; each handler tests it together with the raw key
     * code.
     */
    private int gameAction = -10000;
    /**
     * Board size and top-left corner in pixels, and the side of one cell, all set by
     * computeLayout.
     */
    private int boardWidth;
    private int boardHeight;
    private int cellSize;
    private int boardY;
    private int boardX;
    /**
     * Heights of the top and bottom bars and the padding that computeLayout keeps free above and
     * below the board.
     */
    private int topBarHeight = 26;
    private int bottomBarHeight = 26;
    private int topPadding = 4;
    /**
     * A cell holds at most four notes: candidates[cell][0] is the note count and slots 1 to 4 hold
     * the digits.
     */
    private int maxCandidates = 4;
    /**
     * Pixels before row or column c beyond c whole cells: 2 of outer border, 1 per thin line and 2
     * per thick line crossed. Column 3 starts at boardX + 3 * cellSize + 6, and the 14 px in all
     * are why boardWidth is 14 + 9 * cellSize.
     */
    private int[] cellGaps = {
            2, 3, 4,
            6, 7, 8,
            10, 11, 12};
    /**
     * One glyph of the nine-digit strip images[11] and the offsets that centre it in a cell; set
     * in loadImages.
     */
    private int digitWidth;
    private int digitHeight;
    private int digitOffsetX;
    private int digitOffsetY;
    /**
     * One glyph of the small note strip images[16], and the equal gaps of the 2 x 2 note grid
     * inside a cell.
     */
    private int noteWidth;
    private int noteHeight;
    private int noteSpacingX;
    private int noteSpacingY;
    /**
     * Digit strip chosen for the cell being drawn: black, grey, white, red or green.
     */
    private Image currentImage;
    /**
     * Cell under the cursor, 1 to 81; loadGame puts it at 1, the top-left cell.
     */
    private int cursorCell;
    /**
     * Board arrays taken from the preferences by loadGame, indexed 1 to 81; values are 0 for empty
     * or a digit 1 to 9.
     */
    private short[] cellValues;
    private short[] solution;
    private int[] cellStates; // 0 empty, 1 valid, 2 conflicting, 3 given
    private int[][] candidates;
    private boolean gameMenuOpen = false;
    private boolean gameWon = false;
    /**
     * Number of cells that are not given; the top bar shows pref.filledCount over this number.
     */
    private int emptyCellCount = 0;
    private int inputMode = 0; // 0 digits, 1 notes, 2 solution shown
    /**
     * Input mode to restore when the game menu or the solution view closes.
     */
    private int previousInputMode = 0;
    /**
     * True while the new-game confirmation covers the board; it takes the place of the win panel
     * and the game menu while open.
     */
    private boolean newGamePanelOpen = false;

    public SudokuCanvas(SudokuDeluxe midlet) {

        game = midlet;
        setCommandListener(this);
        // Labels are read from font.texts here only once, so the soft keys keep the language
        // loaded at construction even after another language is chosen.
        nextCommand = new Command(SudokuDeluxe.instance.font.texts[1], Command.OK, 1);
        selectCommand = new Command(SudokuDeluxe.instance.font.texts[10], Command.OK, 1);
        cancelCommand = new Command(SudokuDeluxe.instance.font.texts[11], Command.BACK, 1);
        menuCommand = new Command(SudokuDeluxe.instance.font.texts[12], Command.BACK, 1);
        exitCommand = new Command(SudokuDeluxe.instance.font.texts[18], Command.EXIT, 1);
        infoCommand = new Command(SudokuDeluxe.instance.font.texts[26], Command.CANCEL, 1);
        aboutCommand = new Command(SudokuDeluxe.instance.font.texts[27], Command.OK, 1);
        rulesCommand = new Command(SudokuDeluxe.instance.font.texts[28], Command.OK, 1);
        // With state 0 no rule in rebuildCommands adds anything, so the canvas starts with no soft
        // keys.
        updateCommands();
        loopThread = new Thread(this);
        // The clock of a saved game goes on from its saved time.
        gameStartTime -= SudokuDeluxe.instance.pref.elapsedTime;
        // The new-game settings show the saved level and timer (value 0 is Yes, 1 is No).
        settingsIndices[0] = SudokuDeluxe.instance.pref.level;
        settingsIndices[1] = SudokuDeluxe.instance.pref.timerEnabled ? 0 : 1;
    }

    private void updateCommands() {
        // Rebuilding all commands each time keeps the soft keys right for the current state and
        // any command from being added twice.
        rebuildCommands();
    }

    private void rebuildCommands() {
        // MIDP ignores removeCommand for a command that is not on the canvas, so every command can
        // be removed each time.
        removeCommand(nextCommand);
        removeCommand(selectCommand);
        removeCommand(cancelCommand);
        removeCommand(menuCommand);
        removeCommand(exitCommand);
        removeCommand(infoCommand);
        removeCommand(aboutCommand);
        removeCommand(rulesCommand);

        // Rules per state: next on the splash and title screens, select on lists, exit on the main
        // menu, menu on pages and submenus, cancel on confirmations and settings, and on language
        // and sound once mainMenuReached is set. States 9 and 15 each get a command that opens the
        // other.
        if (state == 1 || state == 2 || state == 3)
            addCommand(nextCommand);
        if (state == 4 || state == 5 || state == 7 || state == 6)
            addCommand(selectCommand);
        if (state == 6)
            addCommand(exitCommand);
        if (state == 12)
            addCommand(menuCommand);
        if (state == 10 || state == 8 || state == 9 || state == 11 || (state == 15))
            addCommand(menuCommand);
        if (state == 7)
            addCommand(cancelCommand);
        if (state == 13)
            addCommand(cancelCommand);
        if (state == 16)
            addCommand(cancelCommand);
        if ((state == 4 || state == 5) & mainMenuReached)
            addCommand(cancelCommand);
        if (state == 9)
            addCommand(aboutCommand);
        if (state == 15)
            addCommand(rulesCommand);
    }

    private void advanceLoad() {
        // Each step repaints so the loading bar grows as images arrive.
        loadedCount++;
        repaint();
    }

    // Loading images
    public final void loadImages() {
        // index is declared outside the loop so the catch can print the name that failed. An
        // exception ends the loop; later slots stay null, while the layout and glyph sizes below
        // still run.
        int index = 0;
        try {
            // The first step, before any image, accounts for the extra 1 in imageCount.
            advanceLoad();
            images = new Image[imageNames.length];
            for (index = 0; index < imageNames.length; index++) {
                // Compares references; it matches the "" literals of imageNames because equal
                // string literals are the same interned object, so those slots stay null.
                if (imageNames[index] != "")
                    images[index] = Image.createImage(new StringBuffer().append("/images/big/").append(imageNames[index]).toString());
                advanceLoad();
                // The short sleep gives the loading screen time to repaint between images.
                Thread.sleep(10);
            }
            // Gestion des images de "200x230"
            images[1] = Image.createImage("/images/200x230.png");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Failure: /images/big/").append(imageNames[index]).toString());
        }

        // cellSize must exist before the digit and note offsets below are worked out.
        computeLayout();
        // Calcul de la taille d'insertion d'un chiffre
        digitWidth = images[11].getWidth() / 9;
        digitHeight = images[11].getHeight();
        System.out.println(new StringBuffer().append("load cellSize : ").append(cellSize).toString());
        // Centres a glyph in a cell: with cellSize 25 and a strip 90 x 14, digitWidth is 10 and
        // the offsets are 7 and 5.
        digitOffsetX = (cellSize - digitWidth) / 2;
        digitOffsetY = (cellSize - digitHeight) / 2;
        System.out.println(new StringBuffer().append("load Space_chiffrew : ").append(digitOffsetX).toString());
        System.out.println(new StringBuffer().append("load Space_chiffreh : ").append(digitOffsetY).toString());

        // Calcul de la taille d'insertion d'un crayonné
        noteWidth = images[16].getWidth() / 9;
        noteHeight = images[16].getHeight();
        // Three equal gaps around two note glyphs: with cellSize 25 and a note width of 6, the gap
        // is (25 - 12) / 3 = 4, so notes start at +4 and +14.
        noteSpacingX = (cellSize - 2 * noteWidth) / 3;
        noteSpacingY = (cellSize - 2 * noteHeight) / 3;

        // Leaves loading; because states 1 and 2 move straight on, this ends on the title screen.
        nextScreen();
    }

    private void nextScreen() {
        // States are numbered in the order of first start-up, so adding one gives the next
        // start-up screen.
        setScreen(state + 1);
    }

    private void setScreen(int screen) {
        // selectedIndex is reset before the switch so that cases such as language and sound can
        // preselect their saved value.
        state = screen;
        selectedIndex = 0;

        switch (state) {
            case 0: // loading
                break;

            case 1: // splash screens
            // Entering 1 or 2 moves straight on, so setScreen(1) ends on the title screen, where
            // run starts the countdown.
            case 2:
                nextScreen();
                break;

            case 3: // title
                // Restarts the countdown that run uses to leave the title screen.
                splashRemaining = splashDuration;
                break;

            case 4: // language
                currentItems = languageItems;
                // Highlights the saved language, so pressing select keeps it.
                selectedIndex = game.pref.language;
                // On start-up only: if the language screen is not wanted, go straight on to sound.
                // The flag is cleared either way, so later start-ups skip it.
                if (!mainMenuReached) {
                    if (!game.pref.showLanguageMenu)
                        nextScreen();
                    game.pref.showLanguageMenu = false;
                }
                break;

            case 5: // sound
                // Row 0 when sound is on, row 1 when off, the same mapping handleSoundKey stores
                // back.
                selectedIndex = booleanToInt(!game.pref.soundEnabled);
                currentItems = soundItems;
                break;

            case 6: // main menu
                // Lets run update and repaint again after leaving the board froze the clock
                // display.
                timerFrozen = false;
                currentItems = mainMenuItems;
                mainMenuReached = true;
                break;

            case 7: // exit confirmation
                currentItems = confirmItems;
                break;

            case 8: // text pages
                // Text area height: the screen minus the header image, three gaps, the title bar
                // and extraHeight. The last argument is the text shown, and it must match the one
                // the draw method for this state passes to drawScrollList.
                initScroll(getHeight() - (3 * gap + images[21].getHeight() + extraHeight
                        + TextUtil.fontHeight + 2 * innerGap), 25);
                break;

            case 9:
                initScroll(getHeight() - (3 * gap + images[21].getHeight() + extraHeight
                        + TextUtil.fontHeight + 2 * innerGap), 23);
                break;

            case 10: // options
                currentItems = optionsItems;
                break;

            case 12: // continue or new game
                currentItems = pauseItems;
                break;

            case 13: // new game settings
                currentItems = settingsItems;
                break;

            case 14: // game screen
                currentItems = gameMenuItems;
                mainMenuReached = true;
                // No saved game: mark one as started and build a new board. Otherwise reload the
                // saved board and clock.
                if (!game.pref.gameInProgress) {
                    game.pref.gameInProgress = true;
                    loadGame(true);
                    timerFrozen = false;
                } else {
                    loadGame(false);
                    timerFrozen = false;
                }
                break;

            case 15: // text page
                initScroll(getHeight() - (3 * gap + images[21].getHeight() + extraHeight
                        + TextUtil.fontHeight + 2 * innerGap), 24);
                break;

            case 16: // reset statistics confirmation
                currentItems = resetItems;
                break;
        }
        // Runs last so the soft keys match the state, including any state reached through
        // nextScreen above.
        updateCommands();
    }

    public final void paint(Graphics g) {
        // Clears to white before every screen draws over the whole canvas.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (state) {
            case 0:
                drawLoading(g);
                return;

            case 1:
                drawIntroFrame(g);
                return;

            case 2:
                drawSplashFrame(g);
                return;

            case 3:
                drawTitleFrame(g);
                return;

            case 4:
                drawLanguageMenu(g);
                return;

            case 5:
                drawSoundMenu(g);
                return;

            case 6:
                drawMainMenu(g);
                return;

            case 7:
                drawConfirmMenu(g);
                return;

            case 8:
                drawHelpText(g);
                return;

            case 9:
                drawRulesPage(g);
                return;

            case 10:
                drawOptionsMenu(g);
                return;

            case 11:
                drawStatistics(g);
                return;

            case 12:
                drawPauseMenu(g);
                return;

            case 13:
                drawSettingsMenu(g);
                return;

            case 14:
                drawGameBoard(g);
                break;

            case 15:
                drawAboutPage(g);
                return;

            case 16:
                drawResetMenu(g);
                return;
        }
    }

    public final void run() {

        while (running) {
            // Any exception in a tick is caught and dropped, so the loop keeps going until running
            // is cleared.
            try {
                // The keys and commands also move on from these screens, so the countdown holds
                // the same lock as they do and never moves on a second time.
                synchronized (this) {
                    if (state == 1 || state == 2 || state == 3) {
                        splashRemaining = splashRemaining - 40;
                        if (splashRemaining <= 0) {
                            nextScreen();
                        }
                    }
                }
                // About 25 ticks per second; the clock and the splash countdown both advance at
                // this pace.
                Thread.sleep(40);
                // Running clock: elapsed time comes from the previous tick, so the shown time
                // trails real time by one tick.
                if (!timerPaused) {
                    elapsedTime = Math.abs(lastTickTime - gameStartTime);
                    currentTime = System.currentTimeMillis();

                    // The clock jumped by more than 5 seconds or went back
                    if (currentTime - lastTickTime > 5000 || currentTime - lastTickTime < 0) {

                        // Shift the start time so that the jump is not counted
                        gameStartTime += currentTime - lastTickTime;
                        if (!gameMenuOpen)
                            togglePause();
                    }
                    lastTickTime = currentTime;
                } else {
                    // Paused: moving the start by exactly the time that passed keeps elapsed time
                    // fixed. With a start of 1000 and a last tick of 61000 (60 s), the tick at
                    // 61040 moves the start to 1040 and it still reads 60 s.
                    elapsedTime = Math.abs(lastTickTime - gameStartTime);
                    currentTime = System.currentTimeMillis();
                    gameStartTime += currentTime - lastTickTime;
                    lastTickTime = currentTime;
                }
                if (!timerFrozen) {
                    // updateTimer also copies the time into the preferences, so a saved game keeps
                    // it.
                    updateTimer(elapsedTime);
                    repaint();
                }

                // Request a garbage collection every 20 ticks
                if (frameCounter++ % 20 == 0)
                    Runtime.getRuntime().gc();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * The value -10000 matches no game action.
     */
    public final synchronized void keyPressed(int keyCode) {
        // getGameAction throws for a key code that is not valid; the handlers then act only on raw
        // key codes.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
            gameAction = -10000;
        }

        // Each state sends the key to its own handler.
        switch (state) {

            case 0:
                handleLoadingKey(keyCode);
                return;

            case 1:
                handleIntroKey(keyCode);
                return;

            case 2:
                handleSplashKey(keyCode);
                return;

            case 3:
                handleTitleKey(keyCode);
                return;

            case 4:
                handleLanguageKey(keyCode);
                return;

            case 5:
                handleSoundKey(keyCode);
                return;

            case 6:
                handleMainMenuKey(keyCode);
                return;

            case 7:
                handleConfirmKey(keyCode);
                return;

            case 8:
                handleHelpScroll(keyCode);
                return;

            case 9:
            // Both text pages scroll the same way; state 8 has its own handler with the same
            // rules.
            case 15:
                handleRulesScroll(keyCode);
                return;

            case 10:
                handleOptionsKey(keyCode);
                return;

            case 11:
                handleStatisticsKey(keyCode);
                return;

            case 12:
                handlePauseKey(keyCode);
                return;

            case 13:
                handleSettingsKey(keyCode);
                return;

            case 14:
                handleGameKey(keyCode);
                break;

            case 16:
                handleResetKey(keyCode);
                return;
        }
    }

    private void drawLoading(Graphics g) {
        // Draws the title text in the middle, then a 6-px bar under it: an outline, a fill, and a
        // progress strip of loadedCount / imageCount of the inner width. At width 240 the inner
        // width is 177, so 15 steps of 30 give 88 px.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        game.font.drawCentered(g, getWidth() / 2, getHeight() / 2, game.font.texts[0]);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(frameColor);
        g.drawRect(sideMargin, getHeight() / 2 + TextUtil.fontHeight, getWidth() - 2 * sideMargin, 6);
        g.setColor(fillColor);
        g.fillRect(sideMargin + 1, getHeight() / 2 + TextUtil.fontHeight + 1, getWidth() - (2 * sideMargin + 1), 5);
        g.setColor(frameColor);
        g.fillRect(sideMargin + 2, getHeight() / 2 + TextUtil.fontHeight + 2, (getWidth() - (2 * sideMargin + 3)) * loadedCount / imageCount, 3);
    }

    private void handleLoadingKey(int keyCode) {
        // No key changes anything while loading; the screen moves on only when loadImages ends.
        if (keyCode == KEY_STAR)
            return;
    }

    private void drawSplashFrame(Graphics g) {
        fillScreenWith(g, splashColor, images[2]);
    }

    private void handleSplashKey(int keyCode) {
        // Select skips the rest of the countdown.
        if (keyCode == KEY_NUM5 || gameAction == FIRE)
            nextScreen();
    }

    private void drawIntroFrame(Graphics g) {
        fillScreenWith(g, introColor, images[0]);
    }

    private void handleIntroKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE)
            nextScreen();
    }

    private void drawTitleFrame(Graphics g) {
        fillScreenWith(g, titleColor, images[1]);
    }

    private void handleTitleKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE)
            nextScreen();
    }

    private void drawMainMenu(Graphics g) {
        // No title bar here, so the list starts just below the header image.
        drawBackground(g);
        drawMenuList(g, images[3], mainMenuItems, gap + images[21].getHeight() - extraHeight / 2, selectedIndex);
    }

    private void handleMainMenuKey(int keyCode) {
        // Row 0 resumes through state 12 if a game is saved, or else opens the new-game settings.
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            switch (selectedIndex) {
                case 0:
                    if (game.pref.gameInProgress)
                        setScreen(12);
                    else
                        setScreen(13);
                    break;

                case 1:
                    setScreen(11);
                    break;

                case 2:
                    setScreen(10);
                    break;

                case 3:
                    setScreen(9);
                    return;

                case 4:
                    setScreen(8);
                    return;

                case 5:
                    setScreen(7);
                    break;
            }
        }

        // Up from row 0 wraps to the last row; down from the last wraps to 0 through the modulo.
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = mainMenuItems.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % mainMenuItems.length;
    }

    private void drawLanguageMenu(Graphics g) {
        drawBackground(g);
        // The title is the language name of the highlighted row, with row 0's as a fallback when
        // the index is out of range.
        if (selectedIndex > -1 && selectedIndex < languageItems.length)
            drawTitleBar(g, TextUtil.languageTitles[selectedIndex]);
        else
            drawTitleBar(g, TextUtil.languageTitles[0]);
        drawMenuList(g, images[3], languageItems, gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap, selectedIndex);
    }

    private void handleLanguageKey(int keyCode) {
        // Keys other than select are handled first and return; only select reaches the code below.
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode != KEY_NUM2 && gameAction != UP) {
                if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    selectedIndex = (selectedIndex + 1) % languageItems.length;
                    updateCommands();
                }
                return;
            }
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = languageItems.length - 1;
            updateCommands();
            return;
        }
        // The texts are reloaded only when the language really changes.
        if (game.pref.language != selectedIndex) {
            game.pref.language = selectedIndex;
            game.font.loadLanguage(game.pref.language);
        }
        // Later visits return to options; on start-up the flow goes on to the sound screen.
        if (mainMenuReached) {
            setScreen(10);
            return;
        }
        nextScreen();
    }

    private void drawSoundMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[soundTitleIndex]);
        System.out.println(new StringBuffer().append("paint_splashsound : ")
                .append(gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap).toString());
        drawMenuList(g, images[3], soundItems, gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap, selectedIndex);
    }

    private void handleSoundKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            // with two entries, up and down both switch the selection
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN)
                selectedIndex = (selectedIndex + 1) % 2;
            return;
        }
        // Row 0 turns sound on and row 1 off.
        game.pref.soundEnabled = selectedIndex == 0;
        if (mainMenuReached) {
            setScreen(10);
            return;
        }
        // On start-up, sound is the last question, so the main menu follows.
        setScreen(6);
    }

    private void handleConfirmKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            // Row 0 ends the application through SudokuDeluxe.quitApp; row 1 returns to the main
            // menu.
            if (selectedIndex == 0)
                SudokuDeluxe.quitApp();
            else
                setScreen(6);
        }

        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = confirmItems.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % confirmItems.length;
    }

    private void drawConfirmMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[confirmTitleIndex]);
        drawMenuList(g, images[3], confirmItems, gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap, selectedIndex);
    }

    private void handleHelpScroll(int keyCode) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            // Line 1 is the top, so scrolling up stops there.
            if (scrollFirstLine - 1 > 0) {
                scrollFirstLine--;
                scrollLastLine--;
            }
        }
        // Scrolling down stops when the last visible line is the last line of the text.
        if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLastLine + 1 <= scrollLineCount) {
            scrollFirstLine++;
            scrollLastLine++;
        }
    }

    private void drawHelpText(Graphics g) {
        // Text 25 here must be the one setScreen counted for state 8, or the window limits would
        // not fit the text.
        drawScrollList(g, scrollHeight, 17, 25, scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount);
    }

    private void handleRulesScroll(int keyCode) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            if (scrollFirstLine - 1 > 0) {
                scrollFirstLine--;
                scrollLastLine--;
            }
        }

        if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLastLine + 1 <= scrollLineCount) {
            scrollFirstLine++;
            scrollLastLine++;
        }
    }

    /**
     * drawScrollList starts by drawing the full menu background, which covers this image.
     */
    private void drawRulesPage(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(images[4], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        drawScrollList(g, scrollHeight, 16, 23, scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount);
    }

    private void drawAboutPage(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(images[4], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        drawScrollList(g, scrollHeight, 52, 24, scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount);
    }

    private void drawOptionsMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[optionsTitleIndex]);
        drawMenuList(g, images[3], optionsItems, gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap, selectedIndex);
    }

    private void handleOptionsKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            switch (selectedIndex) {
                case 0:
                    setScreen(5);
                    return;

                case 1:
                    setScreen(4);
                    return;

                case 2:
                    setScreen(16);
                    return;
            }
        }

        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = optionsItems.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % optionsItems.length;
    }

    private void drawResetMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[resetTitleIndex]);

        // A long title wraps to several lines, so the list starts lower by one font height per
        // line.
        int lines = TextUtil.lineCount(getWidth(), game.font.texts[resetTitleIndex]);
        drawMenuList(g, images[3], resetItems, gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight * lines + 2 * innerGap, selectedIndex);
    }

    private void handleResetKey(int keyCode) {
        // Row 0 zeroes all three statistics columns of every level, then shows the emptied
        // statistics; row 1 returns to options.
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            if (selectedIndex == 0) {
                for (int column = 0; column < 3; column++) {
                    for (int row = 0; row < ValueFormat.levelCount; row++) {
                        SudokuDeluxe.instance.pref.stats[row][column] = 0;
                    }
                }
                setScreen(11);
                return;
            } else {
                setScreen(10);
                return;
            }
        }

        // Wraps with confirmItems.length, which equals resetItems.length; both have two rows.
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = confirmItems.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % confirmItems.length;
    }

    // Statistics of the selected level
    private void drawStatistics(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[48]);

        // Draws a one-row selector under the title: a highlighted bar of whole fill tiles between
        // two end caps, with left and right arrows at the ends of the centred level name.
        int width = menuWidth(levelItems);
        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        int levelY = 2 * gap + images[21].getHeight() + TextUtil.fontHeight + 2 * innerGap;

        int textWidth = TextUtil.stringWidth(SudokuDeluxe.instance.font.texts[levelItems[levelIndex]]);
        g.setClip((getWidth() - width) / 2 + spriteRects[4][2], levelY, tiles * spriteRects[4][2], spriteRects[17][3]);
        for (int tile = 0; tile < tiles; tile++)
            drawSprite(g, images[3], spriteRects[17], (getWidth() - width) / 2 + spriteRects[4][2] + tile * spriteRects[17][2], levelY);
        drawSprite(g, images[3], spriteRects[15], (getWidth() - width) / 2, levelY);
        drawSprite(g, images[3], spriteRects[16], (getWidth() - width) / 2 + width - spriteRects[1][2], levelY);
        drawSprite(g, images[3], spriteRects[12], (getWidth() - textWidth) / 2 - spriteRects[12][2] - 2, levelY + (lineHeight - spriteRects[12][3]) / 2);
        drawSprite(g, images[3], spriteRects[13], (getWidth() + textWidth) / 2 + 2, levelY + (lineHeight - spriteRects[13][3]) / 2);
        game.font.drawCentered(g, getWidth() / 2, levelY + (lineHeight - TextUtil.fontHeight) / 2, game.font.texts[levelItems[levelIndex]]);

        // The statistics frame sits below the selector, with no row highlighted (-1).
        drawMenuList(g, images[3], statsItems, lineHeight + 2 * gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap, -1);

        // Places the two value lines with a centring formula from the same start height. The first
        // line shows column 0 formatted by ValueFormat and followed by text 50; the second shows
        // columns 1 and 2 as "a / b".
        int statsY = lineHeight + 2 * gap + images[21].getHeight() - extraHeight / 2 + TextUtil.fontHeight + 2 * innerGap;
        statsY = spriteRects[2][3] / 2 + statsY + (getHeight() - (statsY + extraHeight + lineHeight * levelItems.length + spriteRects[4][3] + spriteRects[5][3])) / 2;
        game.font.drawCentered(g, getWidth() / 2, statsY + 1 * lineHeight + 2 * (lineHeight - TextUtil.fontHeight) / 2, new StringBuffer().append(ValueFormat.format(SudokuDeluxe.instance.pref.stats[levelIndex][0])).append(" ").append(SudokuDeluxe.instance.font.texts[50]).toString());
        game.font.drawCentered(g, getWidth() / 2, statsY + 3 * lineHeight + 2 * (lineHeight - TextUtil.fontHeight) / 2, new StringBuffer().append(SudokuDeluxe.instance.pref.stats[levelIndex][1]).append(" / ").append(SudokuDeluxe.instance.pref.stats[levelIndex][2]).toString());
    }

    private void handleStatisticsKey(int keyCode) {
        // Star, pound and select do nothing here; the screen is left through the menu command.
        if (keyCode == KEY_STAR)
            return;
        if (keyCode == KEY_POUND)
            return;
        if (keyCode == KEY_NUM5 || gameAction == FIRE)
            return;

        // Left and right cycle the level with wrap-around, which changes the row of pref.stats
        // shown.
        if (keyCode == KEY_NUM6 || gameAction == RIGHT)
            levelIndex = (levelIndex + 1) % levelItems.length;

        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            levelIndex--;
            if (levelIndex < 0)
                levelIndex = levelItems.length - 1;
        }
    }

    private void drawPauseMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[pauseTitleIndex]);
        drawMenuList(g, images[3], pauseItems, gap + images[21].getHeight() - extraHeight / 2, selectedIndex);
    }

    private void handlePauseKey(int keyCode) {
        // Row 0 resumes the saved game, because gameInProgress is still set; row 1 opens the
        // settings to start a new one.
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            switch (selectedIndex) {
                case 0: // RESUME
                    setScreen(14);
                    break;

                case 1:
                    setScreen(13);
                    break;
            }
            timerFrozen = false;
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = currentItems.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % currentItems.length;
    }

    private void drawSettingsMenu(Graphics g) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[settingsTitleIndex]);
        // The settings list shows each row's label with its chosen value between arrows, through
        // drawPairedList.
        drawPairedList(g, images[3], settingsItems, gap + images[21].getHeight() - extraHeight / 2, selectedIndex, settingsValues, settingsCounts, settingsIndices);
    }

    private void handleSettingsKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            // Only row 2 acts on select. Clearing gameInProgress makes setScreen(14) build a new
            // game rather than reload the saved one.
            switch (selectedIndex) {
                case 0:
                    break;

                case 1:
                    break;

                case 2:
                    SudokuDeluxe.instance.pref.gameInProgress = false;
                    setScreen(14);
                    break;

                case 3: // retour en arriere
                    setScreen(6);
                    break;

            }
        }

        // Right and left cycle the shown value of rows that have values; row 2 has a count of 0
        // and is left as it is.
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            if (settingsCounts[selectedIndex] > 0)
                settingsIndices[selectedIndex] = (settingsIndices[selectedIndex] + 1) % settingsCounts[selectedIndex];
        }

        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            if (settingsCounts[selectedIndex] > 0) {
                settingsIndices[selectedIndex]--;
                if (settingsIndices[selectedIndex] < 0)
                    settingsIndices[selectedIndex] = settingsCounts[selectedIndex] - 1;
            }
        }

        // Up and down wrap over the three rows of settingsCounts.
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = settingsCounts.length - 1;
        }

        if (keyCode == KEY_NUM8 || gameAction == DOWN)
            selectedIndex = (selectedIndex + 1) % settingsCounts.length;

        // The same left or right key also changes the preference behind the row, after the shown
        // index moved. Both change by one step with wrap-around, so they stay equal as the
        // constructor set them. With 3 levels, left on level 0 makes both 2.
        if (LEFT == gameAction || keyCode == KEY_NUM4) { /* left */
            if (selectedIndex == 0) {
                SudokuDeluxe.instance.pref.level--;
                if (SudokuDeluxe.instance.pref.level < 0)
                    SudokuDeluxe.instance.pref.level = ValueFormat.levelCount - 1;
            }
            if (selectedIndex == 1)
                SudokuDeluxe.instance.pref.timerEnabled = !SudokuDeluxe.instance.pref.timerEnabled;
        }
        if (RIGHT == gameAction || keyCode == KEY_NUM6) { /* right */
            if (selectedIndex == 0) {
                SudokuDeluxe.instance.pref.level++;
                SudokuDeluxe.instance.pref.level = SudokuDeluxe.instance.pref.level % ValueFormat.levelCount;
            }
            if (selectedIndex == 1)
                SudokuDeluxe.instance.pref.timerEnabled = !SudokuDeluxe.instance.pref.timerEnabled;
        }
    }

    private void drawGameBoard(Graphics g) {
        // Draw order matters: background, grid and bars first, then each cell's highlight, digit
        // and cursor, then any overlay panel on top.
        drawTiledBackground(g);
        drawBoardGrid(g, boardY, boardX);
        drawTopBar(g);
        drawBottomBar(g);
        int row = rowOf(cursorCell);
        int col = columnOf(cursorCell);

        // Cells run 1 to 81, and each one resets the clip because the digit drawing below narrows
        // it.
        for (int cell = 1; cell < 82; cell++) {
            g.setClip(0, 0, getWidth(), getHeight());
            int cellRow = rowOf(cell);
            int cellCol = columnOf(cell);
            int cellX = boardX + cellCol * cellSize + cellGaps[cellCol];
            int cellY = boardY + cellRow * cellSize + cellGaps[cellRow];

            // highlightCell sets the colour and says whether to fill; it is skipped on the
            // solution view.
            if (!(inputMode == 2) && highlightCell(g, cellRow, cellCol, row, col)) {
                g.fillRect(cellX, cellY, cellSize, cellSize);
                currentImage = images[11];
            }

            // Later tests override earlier ones: a given cell is grey, the cursor cell is white in
            // digit mode, a conflict is red when errors are shown or on the solution view, and a
            // filled cell that matches the solution is green on the solution view.
            currentImage = images[11];
            if (cellStates[cell] == 0)
                currentImage = images[11]; // "noir.png"
            if (cellStates[cell] == 3)
                currentImage = images[15]; // "gris.png"

            if (cellRow == row && cellCol == col && inputMode == 0) {
                if (cellStates[cell] == 3)
                    currentImage = images[15]; // "gris.png"
                else
                    currentImage = images[12]; // "blanc.png"
            }
            if (cellStates[cell] == 2 && ((SudokuDeluxe.instance.pref.showErrors) || (inputMode == 2)))
                currentImage = images[13]; // "red.png"
            if ((cellStates[cell] == 1 || cellStates[cell] == 2) && solution[cell] == cellValues[cell] && inputMode == 2)
                currentImage = images[14]; // "green.png"
            // The solution view draws the solution digit in every cell. The clip shows one glyph,
            // and the strip is shifted left by (digit - 1) glyph widths; digit 4 with 10-px glyphs
            // shifts it 30 px.
            if (inputMode == 2) {
                g.setClip(cellX + digitOffsetX, cellY + digitOffsetY, digitWidth, digitHeight);
                System.out.println(new StringBuffer().append("chiffrew : ").append(digitWidth).toString());
                System.out.println(new StringBuffer().append("chiffreh : ").append(digitHeight).toString());
                System.out.println(new StringBuffer().append("l_x + Space_chiffrew : ").append(cellX + digitOffsetX).toString());
                System.out.println(new StringBuffer().append("l_y+ Space_chiffreh : ").append(cellY + digitOffsetY).toString());
                g.drawImage(currentImage, cellX + digitOffsetX - (solution[cell] - 1) * digitWidth, cellY + digitOffsetY, Graphics.LEFT | Graphics.TOP);
            } else {
                if (cellValues[cell] != 0) {
                    g.setClip(cellX + digitOffsetX, cellY + digitOffsetY, digitWidth, digitHeight);
                    g.drawImage(currentImage, cellX + digitOffsetX - (cellValues[cell] - 1) * digitWidth, cellY + digitOffsetY, Graphics.LEFT | Graphics.TOP);
                } else if (candidates[cell][0] != 0) {
                    if (candidates[cell][1] != 0) {
                        g.setClip(cellX + noteSpacingX, cellY + noteSpacingY, noteWidth, noteHeight);
                        g.drawImage(images[16], cellX + noteSpacingX - (candidates[cell][1] - 1) * noteWidth, cellY + noteSpacingY, Graphics.LEFT | Graphics.TOP);
                    }
                    if (candidates[cell][2] != 0) {
                        g.setClip(cellX + 2 * noteSpacingX + noteWidth, cellY + noteSpacingY, noteWidth, noteHeight);
                        g.drawImage(images[16], cellX + 2 * noteSpacingX + noteWidth - (candidates[cell][2] - 1) * noteWidth, cellY + noteSpacingY, Graphics.LEFT | Graphics.TOP);
                    }
                    if (candidates[cell][3] != 0) {
                        g.setClip(cellX + noteSpacingX, cellY + 2 * noteSpacingY + noteHeight, noteWidth, noteHeight);
                        g.drawImage(images[16], cellX + noteSpacingX - (candidates[cell][3] - 1) * noteWidth, cellY + 2 * noteSpacingY + noteHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    if (candidates[cell][4] != 0) {
                        g.setClip(cellX + 2 * noteSpacingX + noteWidth, cellY + 2 * noteSpacingY + noteHeight, noteWidth, noteHeight);
                        g.drawImage(images[16], cellX + 2 * noteSpacingX + noteWidth - (candidates[cell][4] - 1) * noteWidth, cellY + 2 * noteSpacingY + noteHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The cursor frame lies one pixel outside the cell: white in digit mode, beige in
                // note mode.
                if (cellRow == row && cellCol == col) {
                    if (inputMode == 0)
                        g.setColor(0xffffff);
                    else
                        g.setColor(0xD9C6A4);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.drawRect(cellX - 1, cellY - 1, cellSize + 1, cellSize + 1);
                }
            }
        }
        // check : is the game won
        if (gameWon & !newGamePanelOpen)
            drawWinPanel(g);

        // check : is the game menu open
        if (gameMenuOpen & !newGamePanelOpen)
            drawGameMenu(g);

        // check : is the confirmation panel open
        if (newGamePanelOpen)
            drawNewGamePanel(g);
    }

    /**
     * Input goes to the first layer that is open, in this order: the game menu, the win panel, the
     * new-game panel, then the board. The board takes input only while a game is in progress.
     */
    private void handleGameKey(int keyCode) {

        if (gameMenuOpen) { // if game menu is open

            if (FIRE == gameAction || keyCode == KEY_NUM5) { // if OK is pressed

                // Rows 1 and 2 do nothing on select; they change with left and right.
                switch (selectedIndex) {
                    case 0: // RESUME
                        setGameMenuOpen(false);
                        inputMode = previousInputMode;
                        break;

                    case 3: // show the solution
                        setGameMenuOpen(false);
                        // Mode 2 shows the solution and stops the clock; star leaves it.
                        inputMode = 2;
                        timerPaused = true;
                        break;

                    case 4: // ask whether to start a new game
                        setGameMenuOpen(false);
                        timerPaused = true;
                        newGamePanelOpen = true;
                        selectedIndex = 0;
                        break;

                    // The game is saved before leaving, and the clock display is frozen until
                    // another screen clears timerFrozen.
                    case 5: // back to the main menu
                        timerFrozen = true;
                        timerPaused = true;
                        SudokuDeluxe.instance.pref.saveGame();
                        setScreen(6);
                        break;
                }
                return;
            }

            // On rows 1 and 2 each press moves the shown value and flips the preference it stands
            // for. With two values each, left and right both flip, so the two stay in step.
            if (keyCode == KEY_NUM6 || gameAction == RIGHT) { // right
                if (gameMenuCounts[selectedIndex] > 0)
                    gameMenuIndices[selectedIndex] =
                            ((gameMenuIndices[selectedIndex] + 1) % gameMenuCounts[selectedIndex]);
                switch (selectedIndex) {
                    case 1:
                        SudokuDeluxe.instance.pref.highlightLines = !SudokuDeluxe.instance.pref.highlightLines;
                        break;

                    case 2:
                        SudokuDeluxe.instance.pref.showErrors = !SudokuDeluxe.instance.pref.showErrors;
                        break;
                }
                return;
            }

            if (keyCode == KEY_NUM4 || gameAction == LEFT) { // left
                if (gameMenuCounts[selectedIndex] > 0) {
                    gameMenuIndices[selectedIndex]--;
                    if (gameMenuIndices[selectedIndex] < 0)
                        gameMenuIndices[selectedIndex] = gameMenuCounts[selectedIndex] - 1;
                }
                switch (selectedIndex) {
                    case 1:
                        SudokuDeluxe.instance.pref.highlightLines = !SudokuDeluxe.instance.pref.highlightLines;
                        break;

                    case 2:
                        SudokuDeluxe.instance.pref.showErrors = !SudokuDeluxe.instance.pref.showErrors;
                        break;
                }
                return;
            }

            if (keyCode == KEY_NUM2 || gameAction == UP) { // up
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = gameMenuItems.length - 1;
                return;
            }
            if (keyCode == KEY_NUM8 || gameAction == DOWN) { // down
                selectedIndex = (selectedIndex + 1) % gameMenuItems.length;
                return;
            }

        } else {
            // Win panel: row 0 (frame row 7) starts a new game, row 1 returns to the main menu; up
            // and down wrap over the two.
            if (gameWon & !newGamePanelOpen) { // if the game is won
                if (FIRE == gameAction || keyCode == KEY_NUM5) { // if OK is pressed

                    switch (selectedIndex) {
                        case 0: // new game
                            // loadGame clears gameWon, so the panel goes away with the old board.
                            loadGame(true);
                            setGameMenuOpen(false);
                            break;

                        case 1: // EXIT
                            timerFrozen = true;
                            timerPaused = true;
                            setScreen(6);
                            break;
                    }
                }
                if (DOWN == gameAction || keyCode == KEY_NUM8) // down
                    selectedIndex = (selectedIndex + 1) % 2;
                if (UP == gameAction || keyCode == KEY_NUM2) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 1;
                }
                return;
            }

            if (newGamePanelOpen) { // if the confirmation panel is open
                if (FIRE == gameAction || keyCode == KEY_NUM5) { // if OK is pressed
                    // The panel closes before acting. Row 1 reopens the game menu, which pauses
                    // the clock again when the timer is on.
                    newGamePanelOpen = false;
                    switch (selectedIndex) {
                        case 0: // new game
                            loadGame(true);
                            setGameMenuOpen(false);
                            break;

                        case 1: // BACK TO GAME MENU
                            setGameMenuOpen(true);
                            break;
                    }
                }
                if (DOWN == gameAction || keyCode == KEY_NUM8)
                    selectedIndex = (selectedIndex + 1) % 2;
                if (UP == gameAction || keyCode == KEY_NUM2) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 1;
                }
                return;
            }
            // With no game in progress, the board takes no input.
            if (!game.pref.gameInProgress) {
                return;
            }
            int digit = 0;
            // Number keys always enter digits, so 2, 4, 6 and 8 never move the cursor; only keys
            // that reach the default branch move it as arrows.
            switch (keyCode) {
                // Pound switches between digit and note mode, but never out of the solution view.
                case KEY_POUND:
                    if (!(inputMode == 2))
                        inputMode = (inputMode + 1) % 2;
                    break;

                // On the solution view, star returns to play and restarts the clock. Otherwise it
                // opens the game menu and remembers the mode for resume.
                case KEY_STAR:
                    if (inputMode == 2) {
                        inputMode = previousInputMode;
                        setGameMenuOpen(false);
                        if (SudokuDeluxe.instance.pref.timerEnabled && !gameWon)
                            timerPaused = false;
                    } else {
                        previousInputMode = inputMode;
                        selectedIndex = 0;
                        setGameMenuOpen(true);
                        timerPaused = true;
                    }
                    break;

                case KEY_NUM0:
                    digit = 0;
                    break;
                case KEY_NUM1:
                    digit = 1;
                    break;
                case KEY_NUM2:
                    digit = 2;
                    break;
                case KEY_NUM3:
                    digit = 3;
                    break;
                case KEY_NUM4:
                    digit = 4;
                    break;
                case KEY_NUM5:
                    digit = 5;
                    break;
                case KEY_NUM6:
                    digit = 6;
                    break;
                case KEY_NUM7:
                    digit = 7;
                    break;
                case KEY_NUM8:
                    digit = 8;
                    break;
                case KEY_NUM9:
                    digit = 9;
                    break;

                default:
                    // Arrows move the cursor with wrap-around, except on the solution view. Up
                    // from cell 5 (row 0) adds 72 and lands on cell 77 in row 8; right from cell 9
                    // subtracts 8 and lands on cell 1.
                    if (!(inputMode == 2))
                        switch (gameAction) {
                            case UP: // up
                                if (rowOf(cursorCell) > 0)
                                    cursorCell -= 9;
                                else
                                    cursorCell += 9 * 8;
                                break;

                            case LEFT: // left
                                if (columnOf(cursorCell) > 0)
                                    cursorCell--;
                                else
                                    cursorCell += 8;
                                break;

                            case RIGHT: // right
                                if (columnOf(cursorCell) < 8)
                                    cursorCell++;
                                else
                                    cursorCell -= 8;
                                break;

                            case DOWN: // down
                                if (rowOf(cursorCell) < 8)
                                    cursorCell += 9;
                                else
                                    cursorCell -= 9 * 8;
                                break;
                        }
                    break;
            }

            // MIDP numbers KEY_NUM0 to KEY_NUM9 as the consecutive codes 48 to 57, so one range
            // test finds any digit key.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) { // 0 to 9 keys
                switch (inputMode) {
                    case 0: // 0 to 9 in main number mode for filling inputs
                        // Given cells never change.
                        if (cellStates[cursorCell] != 3) { // if the cell is not given
                            // The old value decides the filled counter: it goes up only when an
                            // empty cell gets a digit and down only when 0 clears a filled one.
                            // Changing one digit for another leaves it as it is.
                            short val = cellValues[cursorCell];
                            cellValues[cursorCell] = (short) digit;

                            if (keyCode != KEY_NUM0) {
                                if (val == 0)
                                    SudokuDeluxe.instance.pref.filledCount++;

                                // A digit is marked 1 or 2 only by clashes in its row, column and
                                // block, not by comparing it with the solution.
                                if (isCellValid(cursorCell) == true) {
                                    cellStates[cursorCell] = 1; // correct
                                } else {
                                    cellStates[cursorCell] = 2; // wrong
                                }
                            } else {
                                cellStates[cursorCell] = 0;
                                if (val != 0)
                                    SudokuDeluxe.instance.pref.filledCount--;
                            }

                            // A change can create or end conflicts in other cells, so every filled
                            // cell in the same row, column and block is checked again.
                            recheckPeers(cursorCell);
                        }
                        break;

                    case 1: // 0 to 9 in note mode
                        if (cellStates[cursorCell] != 3) { // if the cell is not given
                            if (keyCode != KEY_NUM0) {
                                // The count stops at 4, so a fifth note replaces slot 4: with
                                // notes 1, 2, 3, 4 and key 7, the notes become 1, 2, 3, 7.
                                candidates[cursorCell][0] = Math.min(
                                        candidates[cursorCell][0] + 1,
                                        maxCandidates);
                                candidates[cursorCell][candidates[cursorCell][0]] = digit;
                            } else {
                                // Key 0 removes the latest note, and only while the cell has no
                                // value. With no notes it writes 0 over the count, which is
                                // already 0.
                                if (cellValues[cursorCell] == 0) {
                                    candidates[cursorCell][candidates[cursorCell][0]] = 0;
                                    candidates[cursorCell][0] = Math.max(
                                            candidates[cursorCell][0] - 1, 0);
                                }
                            }
                        }
                        break;
                }
                // Checked after each digit key in either mode; a win means no cell is empty or in
                // conflict.
                if (isSolved()) {
                    game.pref.gameCompleted();
                    // Row 0 of the win panel's choices starts highlighted, and the clock stops at
                    // the final time.
                    selectedIndex = 0;
                    gameWon = true;
                    timerPaused = true;
                }

            }
        }
    }

    /**
     * Synchronized like keyPressed, so commands and keys never interleave, and the nested
     * keyPressed call re-enters the same lock. Select acts as key 5 for the current screen; rules
     * and about open each other's page.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == nextCommand)
            nextScreen();
        if (command == selectCommand)
            keyPressed(KEY_NUM5);
        if (command == menuCommand)
            setScreen(6);
        if (command == rulesCommand)
            setScreen(9);
        if (command == exitCommand)
            setScreen(7);
        if (command == aboutCommand)
            setScreen(15);
        if (command == cancelCommand) {
            // Cancel returns one level: language and sound go back to options, the exit question
            // and the settings to the main menu (or to state 12 when a game is saved), and reset
            // to options.
            switch (state) {
                case 4:
                case 5:
                    setScreen(10);
                    break;

                case 7:
                    setScreen(6);
                    return;

                case 13:
                    if (SudokuDeluxe.instance.pref.gameInProgress) {
                        setScreen(12);
                        return;
                    }
                    setScreen(6);
                    return;

                case 16:
                    setScreen(10);
                    return;
            }
        }
    }

    private void drawBackground(Graphics g) {
        // Background
        g.setClip(0, 0, getWidth(), getHeight());
        // Tiles images[24] over the screen, one extra tile each way to cover the remainder. It
        // then lays the images[23] strip across the top, centres the header images[21], and runs
        // the images[25] strip along the bottom edge.
        for (int j = 0; j < getHeight() / images[24].getHeight() + 1; j++)
            for (int i = 0; i < getWidth() / images[24].getWidth() + 1; ++i) {
                g.drawImage(images[24], i * images[24].getWidth(), j * images[24].getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        for (int i = 0; i < getWidth() / images[23].getWidth() + 1; i++) {
            g.drawImage(images[23], i * images[23].getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(images[21], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < getWidth() / images[25].getWidth() + 1; i++) {
            g.drawImage(images[25], i * images[25].getWidth(), getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private void drawTopBar(Graphics g) {
        // Two corner boxes from images[8]: the left one shows the filled counter, the right one
        // the clock, each centred in its box, with the title image images[22] in between.
        g.drawImage(images[8], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(images[8], getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(images[22], getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        String counter = new StringBuffer().append(SudokuDeluxe.instance.pref.filledCount).append("/").append(emptyCellCount).toString();
        // images[18] is cut into 12 glyph columns, picked by digitValue. Each character is clipped
        // to one column, and the strip is shifted so that glyph lands there. With a 60-px box,
        // 8-px glyphs and width 240, "12:34" (40 px) starts at x = 190.
        for (int i = 0; i < timeText.length(); i++) {
            g.setClip(getWidth() - images[8].getWidth() / 2 - (images[18].getWidth() / 12 * timeText.length()) / 2 + (images[18].getWidth() / 12) * i, (images[8].getHeight() - images[18].getHeight()) / 2, images[18].getWidth() / 12, images[18].getHeight());
            g.drawImage(images[18], getWidth() - images[8].getWidth() / 2 - (images[18].getWidth() / 12 * timeText.length()) / 2 + (images[18].getWidth() / 12) * i - (images[18].getWidth() / 12) * digitValue(timeText.charAt(i)), (images[8].getHeight() - images[18].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < counter.length(); i++) {
            g.setClip(images[8].getWidth() / 2 - (images[18].getWidth() / 12 * counter.length()) / 2 + (images[18].getWidth() / 12) * i, (images[8].getHeight() - images[18].getHeight()) / 2, images[18].getWidth() / 12, images[18].getHeight());
            g.drawImage(images[18], images[8].getWidth() / 2 - (images[18].getWidth() / 12 * counter.length()) / 2 + (images[18].getWidth() / 12) * i - (images[18].getWidth() / 12) * digitValue(counter.charAt(i)), (images[8].getHeight() - images[18].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

        // Resets the clip narrowed by the glyph drawing.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawBottomBar(Graphics g) {
        // The left corner shows images[20] on the solution view and images[7] otherwise. The right
        // corner shows the mode icon, images[9] for digits or images[10] for notes; on the
        // solution view the icon of the remembered mode is used. Each path ends by drawing
        // images[6] and then images[5] at the bottom centre.
        g.drawImage(images[8], 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        if (inputMode == 2)
            g.drawImage(images[20], 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        else
            g.drawImage(images[7], 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(images[8], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

        switch (inputMode) {
            case 0:
                g.drawImage(images[9], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 1:
                g.drawImage(images[10], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 2:
                switch (previousInputMode) {
                    case 0:
                        g.drawImage(images[9], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawImage(images[6], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(images[5], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        return;

                    case 1:
                        g.drawImage(images[10], getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawImage(images[6], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(images[5], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    default:
                        g.drawImage(images[6], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(images[5], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                }
        }
        g.drawImage(images[6], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(images[5], getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawTiledBackground(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Integer division leaves a remainder, so the loops run to <= to add one more row and
        // column of tiles.
        int cols = getWidth() / images[4].getWidth();
        int rows = getHeight() / images[4].getHeight();

        for (int r = 0; r <= rows; r++) {
            for (int c = 0; c <= cols; c++) {
                g.drawImage(
                        images[4],
                        images[4].getWidth() * c,
                        images[4].getHeight() * r,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void drawWinPanel(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Covers the board with the images[27] pattern, then draws the nine-row frame centred on
        // the screen.
        drawGridBackground(g);
        int width = menuWidth(winItems);
        int top = (getHeight() - (extraHeight + (lineHeight * winItems.length) + spriteRects[4][3] + spriteRects[5][3])) / 2;
        drawFrame(g, images[3], (getWidth() - width) / 2, top, width, winItems.length);

        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        for (int row = 0; row < winItems.length; row++) {
            // The highlight row is selectedIndex plus 7, so the two choices sit on the last two
            // rows.
            if (row == selectedIndex + 7) {
                g.setClip((getWidth() - width) / 2 + spriteRects[4][2], top + (lineHeight * row) + spriteRects[4][3], tiles * spriteRects[4][2], spriteRects[17][3]);
                for (int tile = 0; tile < tiles; tile++)
                    drawSprite(g, images[3], spriteRects[17], (getWidth() - width) / 2 + spriteRects[4][2] + tile * spriteRects[17][2], top + (lineHeight * row) + spriteRects[4][3]);
                drawSprite(g, images[3], spriteRects[15], (getWidth() - width) / 2, top + spriteRects[4][3] + row * spriteRects[1][3]);
                drawSprite(g, images[3], spriteRects[16], (getWidth() - width) / 2 + width - spriteRects[1][2], top + spriteRects[5][3] + row * spriteRects[1][3]);
            }
            // Row 5 shows the final time instead of its own text.
            if (row == 5) { // elapsed time line
                game.font.drawCentered(g, getWidth() / 2, top + (lineHeight * row) + (lineHeight - TextUtil.fontHeight) / 2 + spriteRects[4][3], timeText);
            } else {
                game.font.drawCentered(g, getWidth() / 2, top + (lineHeight * row) + (lineHeight - TextUtil.fontHeight) / 2 + spriteRects[4][3], game.font.texts[winItems[row]]);
            }
        }
    }

    private void drawGridBackground(Graphics g) {
        // Background
        g.setClip(0, 0, getWidth(), getHeight());
        // Tiles images[27] over the whole screen, beneath each board overlay.
        for (int j = 0; j < getHeight() / images[27].getHeight() + 1; j++)
            for (int i = 0; i < getWidth() / images[27].getWidth() + 1; i++) {
                g.drawImage(images[27], i * images[27].getWidth(), j * images[27].getHeight(), Graphics.LEFT | Graphics.TOP);
            }
    }

    private void drawGameMenu(Graphics g) {
        drawGridBackground(g);
        // A start height of 0 centres the game menu on the full screen.
        drawPairedList(g, images[3], gameMenuItems, 0, selectedIndex, gameMenuValues, gameMenuCounts, gameMenuIndices);
    }

    private void drawNewGamePanel(Graphics g) {
        drawGridBackground(g);
        drawTitleBar(g, game.font.texts[newGameTitleIndex]);
        drawMenuList(g, images[3], newGameItems, 0, selectedIndex);
    }

    private void computeLayout() {
        // Height left for the board after both bars and padding. The 14 px subtracted, 8 + 6, are
        // the borders and grid lines from cellGaps. At 240 x 320: reserved 260, cell 25 from the
        // width limit, board 239 px, boardX 0 and boardY 40.
        int reservedHeight = getHeight() - topBarHeight - bottomBarHeight - 2 * topPadding;
        int screenWidth = getWidth();
        int maxCellWidth = (screenWidth - 8 - 6) / 9;
        int maxCellHeight = (reservedHeight - 8 - 6) / 9;

        cellSize = Math.min(maxCellHeight, maxCellWidth);
        System.out.println(new StringBuffer().append("cellSize : ").append(cellSize).toString());
        boardWidth = 14 + 9 * cellSize;
        boardHeight = 14 + 9 * cellSize;
        boardY = topBarHeight + topPadding + (reservedHeight - boardHeight) / 2;
        boardX = (screenWidth - boardWidth) / 2;
    }

    /**
     * The four blocks at the middle of each edge get a grey highlight, and every other cell gets
     * beige.
     */
    private static int cellColor(int row, int column, int cursorRow, int cursorColumn) {
        // In block terms these are blocks (0,1), (1,0), (1,2) and (2,1). The cursor's own cell
        // gets the beige value inside them too, so the cursor cell is beige everywhere.
        if ((column >= 3 && column < 6 && row >= 0 && row < 3) || (column >= 0 && column < 3 && row >= 3
                && row < 6) || (column >= 6 && column < 9 && row >= 3 && row < 6)
                || (column >= 3 && column < 6 && row >= 6 && row < 9))
            if (row == cursorRow && column == cursorColumn)
                return 0xD9C6A4;
            else
                return 0xD9D9D9;
        if (row == cursorRow && column == cursorColumn)
            return 0xD9C6A4;
        else
            return 0xD9C6A4;
    }

    private boolean highlightCell(Graphics g, int row, int column, int cursorRow, int cursorColumn) {
        // The cursor cell is always filled: with cellColor in digit mode (both branches set the
        // same colour) and white in note mode.
        if (row == cursorRow && column == cursorColumn) {
            if (inputMode == 0) {
                if (cellStates[9 * cursorRow + cursorColumn + 1] == 2 && (SudokuDeluxe.instance.pref.showErrors)) {
                    g.setColor(cellColor(row, column, cursorRow, cursorColumn));
                } else {
                    g.setColor(cellColor(row, column, cursorRow, cursorColumn));
                }

            } else {
                g.setColor(0xffffff);
            }
            return true;
        }
        // With highlight lines on, the row and column through the cursor are filled. The last test
        // already covers the two before it. Other cells return false and keep the grid colour.
        if (SudokuDeluxe.instance.pref.highlightLines && ((row == cursorRow && column - 1 == cursorColumn)
                || (row == cursorRow && column + 1 == cursorColumn) || (row - 1 == cursorRow && column == cursorColumn) || (row + 1 == cursorRow && column == cursorColumn))) {
            g.setColor(cellColor(row, column, cursorRow, cursorColumn));
            return true;
        }
        if (SudokuDeluxe.instance.pref.highlightLines && ((row == cursorRow && column - 2 == cursorColumn)
                || (row == cursorRow && column + 2 == cursorColumn) || (row - 2 == cursorRow && column == cursorColumn) || (row + 2 == cursorRow && column == cursorColumn))) {
            g.setColor(cellColor(row, column, cursorRow, cursorColumn));
            return true;
        }
        if (SudokuDeluxe.instance.pref.highlightLines && (row == cursorRow || column == cursorColumn)) {
            g.setColor(cellColor(row, column, cursorRow, cursorColumn));
            return true;
        }
        return false;
    }

    /**
     * The pixel offsets must match cellGaps so the lines fall between cells.
     */
    private void drawBoardGrid(Graphics g, int top, int left) {
        g.setClip(0, 0, getWidth(), getHeight());
        // A cream fill under the whole board, then white over the four middle-edge blocks, which
        // gives the checker pattern that cellColor also uses.
        g.setColor(0xFFE9C1);
        g.fillRect(
                left + 2,
                top + 2,
                boardWidth - 3,
                boardHeight - 3);

        g.setColor(0xFFFFFF);
        // Lighter 3x3 blocks
        g.fillRect(left + 2, top + 4 + 3 * cellSize + 2, 3 * cellSize + 2, 3 * cellSize + 2);

        g.fillRect(left + 2 + 2 * (3 * cellSize + 4), top + 4 + 3 * cellSize + 2, 3 * cellSize + 2, 3 * cellSize + 2);

        g.fillRect(left + 6 + 3 * cellSize, top + 2, 3 * cellSize + 2, 3 * cellSize + 2);

        g.fillRect(left + 6 + 3 * cellSize, top + 2 + 2 * (3 * cellSize + 4), 3 * cellSize + 2, 3 * cellSize + 2);

        // Thin lines fall in the 1-px gaps of cellGaps: with cellSize 25, column 0 spans left+2 to
        // left+26, the line is at left+27 and column 1 starts at left+28.
        g.setColor(0x00B6A1);
        // Thin horizontal lines
        g.drawLine(left + 2, 2 + top + cellSize, left + boardWidth - 1, 2 + top + cellSize);
        g.drawLine(left + 2, 2 + top + 2 * cellSize + 1, left + boardWidth - 1, 2 + top + 2 * cellSize + 1);

        g.drawLine(left + 2, 2 + top + 4 * cellSize + 4, left + boardWidth - 1, 2 + top + 4 * cellSize + 4);
        g.drawLine(left + 2, 2 + top + 5 * cellSize + 4 + 1, left + boardWidth - 1, 2 + top + 5 * cellSize + 4 + 1);

        g.drawLine(left + 2, 2 + top + 7 * cellSize + 6 + 2, left + boardWidth - 1, 2 + top + 7 * cellSize + 6 + 2);
        g.drawLine(left + 2, 2 + top + 8 * cellSize + 6 + 2 + 1, left + boardWidth - 1, 2 + top + 8 * cellSize + 6 + 2 + 1);

        // Thin vertical lines
        g.drawLine(2 + left + cellSize, top + 2, 2 + left + cellSize, top + boardHeight - 1);
        g.drawLine(2 + left + 2 * cellSize + 1, top + 2, 2 + left + 2 * cellSize + 1, top + boardHeight - 1);

        g.drawLine(2 + left + 4 * cellSize + 4, top + 2, 2 + left + 4 * cellSize + 4, top + boardHeight - 1);
        g.drawLine(2 + left + 5 * cellSize + 4 + 1, top + 2, 2 + left + 5 * cellSize + 4 + 1, top + boardHeight - 1);

        g.drawLine(2 + left + 7 * cellSize + 6 + 2, top + 2, 2 + left + 7 * cellSize + 6 + 2, top + boardHeight - 1);
        g.drawLine(2 + left + 8 * cellSize + 6 + 2 + 1, top + 2, 2 + left + 8 * cellSize + 6 + 2 + 1, top + boardHeight - 1);

        // A 2-px outer border, then 2-px block lines. With cellSize 25 they are at left+79 and
        // left+80, between column 2 ending at left+78 and column 3 starting at left+81.
        g.setColor(0x004035);
        // Outer border
        g.drawRect(left, top, boardWidth - 1, boardHeight - 1);
        g.drawRect(left + 1, top + 1, boardWidth - 3, boardHeight - 3);

        // Thick vertical block lines
        g.drawLine(left + 2 + 3 * cellSize + 2, top + 2, left + 2 + 3 * cellSize + 2, top + boardHeight - 1);
        g.drawLine(left + 2 + 3 * cellSize + 2 + 1, top + 2, left + 2 + 3 * cellSize + 2 + 1, top + boardHeight - 1);

        g.drawLine(left + 2 * (2 + 3 * cellSize + 2), top + 2, left + 2 * (2 + 3 * cellSize + 2), top + boardHeight - 1);
        g.drawLine(left + 2 * (2 + 3 * cellSize + 2) + 1, top + 2, left + 2 * (2 + 3 * cellSize + 2) + 1, top + boardHeight - 1);

        // Thick horizontal block lines
        g.drawLine(left, top + 2 + 3 * cellSize + 2, left + boardWidth - 1, top + 2 + 3 * cellSize + 2);
        g.drawLine(left, top + 2 + 3 * cellSize + 2 + 1, left + boardWidth - 1, top + 2 + 3 * cellSize + 2 + 1);

        g.drawLine(left, top + 2 * (2 + 3 * cellSize + 2), left + boardWidth - 1, top + 2 * (2 + 3 * cellSize + 2));
        g.drawLine(left, top + 2 * (2 + 3 * cellSize + 2) + 1, left + boardWidth - 1, top + 2 * (2 + 3 * cellSize + 2) + 1);
    }

    private void updateTimer(long millis) {
        // Saves the time into the preferences, then splits it into digits. 754000 ms is 12 min 34
        // s and gives "12:34"; minutes are not capped, so 100 minutes or more gives a longer text.
        SudokuDeluxe.instance.pref.elapsedTime = millis;
        minutesTens = millis / 60000 / 10;
        minutesOnes = millis / 60000 % 10;
        secondsTens = millis % 60000 / 10000;
        secondsOnes = millis % 10000 / 1000;
        timeText = new StringBuffer().append(Long.toString(minutesTens)).append(Long.toString(minutesOnes)).append(":").append(Long.toString(secondsTens)).append(Long.toString(secondsOnes)).toString();
    }

    private static int columnOf(int cell) {
        // Cells are 1-based, so multiples of 9 end a row: cell 9 is column 8, cell 10 is column 0
        // and cell 81 is column 8.
        if (cell % 9 == 0) {
            return 8;
        } else {
            return cell % 9 - 1;
        }
    }

    private static int rowOf(int cell) {
        // The same 1-based shift: cell 9 is row 0, cell 10 is row 1 and cell 81 is row 8.
        if (cell % 9 == 0) {
            return (cell / 9) - 1;
        } else {
            return (cell / 9);
        }
    }

    private static int blockIndex(int rowOrColumn) {
        // Maps a row or column 0 to 8 onto its block 0, 1 or 2; anything else gives 0.
        if (rowOrColumn >= 0 && rowOrColumn <= 2) {
            return 0;
        }
        if (rowOrColumn >= 3 && rowOrColumn <= 5) {
            return 1;
        }
        if (rowOrColumn >= 6 && rowOrColumn <= 8) {
            return 2;
        }
        return 0;
    }

    private boolean isCellValid(int checked) {
        // Scans the row from its first cell, then the column in steps of 9, then the block. Two
        // empty cells would also match, so callers only ask about cells that hold a digit.
        int rowStart = 9 * rowOf(checked) + 1;
        for (int cell = rowStart; cell < rowStart + 9; cell++) {
            if (cellValues[cell] == cellValues[checked] && cell != checked)
                return false;
        }
        int columnStart = columnOf(checked) + 1;
        for (int cell = columnStart; cell <= columnStart + 72; cell += 9) {
            if (cellValues[cell] == cellValues[checked] && cell != checked)
                return false;
        }

        int blockColumn = blockIndex(columnOf(checked));
        int blockRow = blockIndex(rowOf(checked));

        int blockCell = 0;

        try {
            for (int rowOffset = 0; rowOffset <= 18; rowOffset += 9) {
                for (int column = 1; column <= 3; column++) {
                    // The block's top-left cell is 27 * blockRow + 3 * blockColumn + 1, and the
                    // two offsets step down its rows. Cell 41 (row 4, column 4) gives cells 31 to
                    // 33, 40 to 42 and 49 to 51.
                    blockCell = 27 * blockRow + column + 3 * blockColumn + rowOffset;
                    if (cellValues[blockCell] == cellValues[checked] && checked != blockCell)
                        return false;
                }
            }
        } catch (Exception e) {

            System.out.println(new StringBuffer().append(
                    "valeur ").append(blockCell).append(" cellule ").append(checked).append(
                    " ligne ").append(blockRow).append(" colonne ").append(blockColumn)
                    .toString());
        }
        return true;
    }

    private boolean recheckPeers(int changed) {
        // Only cells marked 1 or 2 are checked again; empty and given cells keep their state.
        // Cells in both the row and the block are checked twice, with the same result. The true
        // returned is not read by the caller.
        int rowStart = 9 * rowOf(changed) + 1;
        for (int cell = rowStart; cell < rowStart + 9; cell++) {
            if (cellStates[cell] != 0 && cellStates[cell] != 3 && cell != changed) {
                if (isCellValid(cell) == true) {
                    cellStates[cell] = 1;
                } else {
                    cellStates[cell] = 2;
                }
            }
        }
        int columnStart = columnOf(changed) + 1;
        for (int cell = columnStart; cell <= columnStart + 72; cell += 9) {
            if (cellStates[cell] != 0 && cellStates[cell] != 3 && cell != changed) {
                if (isCellValid(cell) == true) {
                    cellStates[cell] = 1;
                } else {
                    cellStates[cell] = 2;
                }
            }
        }

        int blockColumn = blockIndex(columnOf(changed));
        int blockRow = blockIndex(rowOf(changed));
        for (int rowOffset = 0; rowOffset <= 18; rowOffset += 9) {
            for (int column = 1; column <= 3; column++) {
                int blockCell = 27 * blockRow + column + 3 * blockColumn + rowOffset;
                if (cellStates[blockCell] != 0 && cellStates[blockCell] != 3 && changed != blockCell) {
                    if (isCellValid(blockCell) == true) {
                        cellStates[blockCell] = 1;
                    } else {
                        cellStates[blockCell] = 2;
                    }
                }
            }
        }
        return true;
    }

    private boolean isSolved() {
        // Solved means every cell is given or filled without a conflict; the solution array plays
        // no part.
        for (int i = 1; i < 82; i++) {
            if (cellStates[i] == 2 || cellStates[i] == 0) {
                return false;
            }
        }
        return true;
    }

    // Index of a character in "policetime.png"
    private static int digitValue(char c) {
        // Character codes '0' to '9' map to glyphs 0 to 9, '/' to 10 and ':' to 11; any other
        // character gives -1.
        switch (c) {
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            case 58:
                return 11;
            case 47:
                return 10;
        }
        return -1;
    }

    private void fillScreenWith(Graphics g, int color, Image image) {
        // Fills the screen with one colour and centres one image on it; used by the splash and
        // title screens.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private int maxTextWidth(int[] menuItems) {
        // Widest label text, used by menuWidth to size a frame.
        int width = 0;
        for (int item = 0; item < menuItems.length; item++) {
            width = Math.max(width, TextUtil.stringWidth(game.font.texts[menuItems[item]]));
        }
        return width;
    }

    private static int booleanToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    private static int countNonZero(int[] counts) {
        // Counts entries that have values: settingsCounts gives 2 when levelCount is above 0, and
        // gameMenuCounts gives 2.
        int count = 0;
        for (int index = 0; index < counts.length; index++) {
            if (counts[index] == 0)
                continue;
            count++;
        }

        return count;
    }

    private void drawPairedList(Graphics g, Image image, int[] textLabel, int y, int selectedIndex, int[] textValues, int[] counts, int[] indices) {
        // An entry with values needs two rows, label then value, and others need one. Settings: 2
        // * 2 + 1 = 5 rows.
        int menuRowCount = (countNonZero(counts) << 1) + (textLabel.length - countNonZero(counts));
        // Wide enough for the labels and for any value between its arrows.
        int width = Math.max(menuWidth(textLabel), pairedFrameWidth(null, textValues, counts));
        int bottom;
        int twoLines; // 1 when a label and its value use two rows
        int top;
        // If the frame starting at y would pass the screen bottom but fits from the top, it is
        // centred on the whole screen. If it does not fit even from the top, each entry shrinks to
        // one "label: < value >" row, and the frame width is worked out again for that layout.
        if ((bottom = y + extraHeight + (lineHeight * menuRowCount) + spriteRects[4][3] + spriteRects[5][3]) > getHeight()) {
            if ((bottom - y) <= getHeight()) {
                twoLines = 1;
                top = (getHeight() - (bottom - y)) >> 1;
            } else {
                twoLines = 0;
                menuRowCount = textLabel.length;
                width = pairedFrameWidth(textLabel, textValues, counts);
                top = y + ((getHeight() - bottom) >> 1);
            }
        } else {
            twoLines = 1;
            top = y + ((getHeight() - bottom) >> 1);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, image, (getWidth() - width) >> 1, top, width, menuRowCount);
        int valueOffset = 0;
        // Text starts below the frame's top edge, centred in its row. rowY starts one row up so
        // the loop's first step lands on row 0.
        int textY = top + ((lineHeight - TextUtil.fontHeight) >> 1) + spriteRects[4][3];
        int rowY = top + spriteRects[4][3] - lineHeight;
        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        for (int row = 0; row < textLabel.length; row++) {
            rowY += lineHeight;
            // A two-row entry moves the highlight down to its value row.
            if (counts[row] > 0 && twoLines != 0) {
                rowY += lineHeight;
            }
            // A list of one entry is drawn with no highlight.
            if (row == selectedIndex && textLabel.length != 1) {
                g.setClip((getWidth() - width) / 2 + spriteRects[4][2], rowY, tiles * spriteRects[4][2], spriteRects[17][3]);
                for (int tile = 0; tile < tiles; tile++)
                    drawSprite(g, image, spriteRects[17], (getWidth() - width) / 2 + spriteRects[4][2] + tile * spriteRects[17][2], rowY);
                drawSprite(g, image, spriteRects[15], (getWidth() - width) / 2, rowY);
                drawSprite(g, image, spriteRects[16], (getWidth() - width) / 2 + width - spriteRects[1][2], rowY);
            }
            if (counts != null && counts[row] > 0) {
                if (twoLines == 0) {
                    // The single-row layout measures the whole "label:" plus value and arrows to
                    // centre the row, then draws each part left to right. valueOffset moves past
                    // this entry's values so the next entry finds its own.
                    int x = (getWidth() - (TextUtil.stringWidth(new StringBuffer().append(game.font.texts[textLabel[row]]).append(game.font.texts[textValues[valueOffset + indices[row]]]).toString()) + TextUtil.charSpacing + TextUtil.charWidth(':') + spriteRects[12][2] + spriteRects[13][2] + TextUtil.spacing * 3)) >> 1;
                    game.font.drawLeft(g, x, textY, new StringBuffer().append(game.font.texts[textLabel[row]]).append(":").toString());
                    x += TextUtil.stringWidth(game.font.texts[textLabel[row]]) + TextUtil.charSpacing + TextUtil.charWidth(':') + TextUtil.spacing;
                    drawSprite(g, images[3], spriteRects[12], x, textY + (TextUtil.fontHeight >> 1) - (spriteRects[12][3] >> 1));
                    x += spriteRects[12][2] + TextUtil.spacing;
                    game.font.drawLeft(g, x, textY, game.font.texts[textValues[valueOffset + indices[row]]]);
                    x += TextUtil.stringWidth(game.font.texts[textValues[valueOffset + indices[row]]]) + TextUtil.spacing;
                    drawSprite(g, images[3], spriteRects[13], x, textY + (TextUtil.fontHeight >> 1) - (spriteRects[12][3] >> 1));
                    valueOffset += counts[row];
                    textY += lineHeight;
                } else {
                    // The two-row layout centres "label:" on the first row and the arrows and
                    // value on the second.
                    int x = (getWidth() - (TextUtil.stringWidth(game.font.texts[textValues[valueOffset + indices[row]]]) + spriteRects[12][2] + spriteRects[13][2] + TextUtil.spacing * 2)) >> 1;
                    game.font.drawCentered(g, getWidth() >> 1, textY, new StringBuffer().append(game.font.texts[textLabel[row]]).append(":").toString());
                    textY += lineHeight;
                    drawSprite(g, images[3], spriteRects[12], x, textY + (TextUtil.fontHeight >> 1) - (spriteRects[12][3] >> 1));
                    x += spriteRects[12][2] + TextUtil.spacing;
                    game.font.drawLeft(g, x, textY, game.font.texts[textValues[valueOffset + indices[row]]]);
                    x += TextUtil.stringWidth(game.font.texts[textValues[valueOffset + indices[row]]]) + TextUtil.spacing;
                    drawSprite(g, images[3], spriteRects[13], x, textY + (TextUtil.fontHeight >> 1) - (spriteRects[12][3] >> 1));
                    valueOffset += counts[row];
                    textY += lineHeight;
                }
            } else {
                game.font.drawCentered(g, getWidth() >> 1, textY, game.font.texts[textLabel[row]]);
                textY += lineHeight;
            }
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    private static final void drawSprite(Graphics g, Image image, int[] sprite, int x, int y) {
        // Clips to the target rectangle and draws the whole sheet shifted so the source rectangle
        // lands at x, y: sprite {24, 0, 16, 16} at (100, 50) draws the sheet at (76, 50).
        g.setClip(x, y, sprite[2], sprite[3]);
        g.drawImage(image, x - sprite[0], y - sprite[1], Graphics.LEFT | Graphics.TOP);
    }

    private void drawFrame(Graphics g, Image image, int x, int y, int width, int menuRowCount) {
        // Frame height: the rows plus the top-left and bottom-left corner heights. Sprites 14 fill
        // the inside, 0 and 1 form the left and right sides, 2 and 3 the top and bottom edges, and
        // 4 to 7 the corners, drawn last so they sit over the ends of the edges.
        int height = menuRowCount * lineHeight + spriteRects[4][3] + spriteRects[6][3];
        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        for (int row = 0; row < menuRowCount; row++)
            for (int tile = 0; tile < tiles; tile++) {
                drawSprite(g, image, spriteRects[14], x + spriteRects[4][2] + tile * spriteRects[14][2], y + spriteRects[4][3] + row * spriteRects[14][3]);
            }

        for (int row = 0; row < menuRowCount; row++) {
            drawSprite(g, image, spriteRects[0], x, y + spriteRects[4][3] + row * spriteRects[0][3]);
            drawSprite(g, image, spriteRects[1], x + width - spriteRects[1][2], y + spriteRects[5][3] + row * spriteRects[1][3]);
        }

        for (int tile = 0; tile < tiles; tile++) {
            drawSprite(g, image, spriteRects[2], x + spriteRects[4][2] + tile * spriteRects[2][2], y);
            drawSprite(g, image, spriteRects[3], x + spriteRects[4][2] + tile * spriteRects[3][2], (y + height) - spriteRects[3][3]);
        }

        drawSprite(g, image, spriteRects[4], x, y);
        drawSprite(g, image, spriteRects[5], (x + width) - spriteRects[5][2], y);
        drawSprite(g, image, spriteRects[6], x, (y + height) - spriteRects[6][3]);
        drawSprite(g, image, spriteRects[7], (x + width) - spriteRects[7][2], (y + height) - spriteRects[7][3]);
    }

    private void drawMenuList(Graphics g, Image image, int[] textLabel, int y, int selectedIndex) {
        int width = menuWidth(textLabel);
        // Centres the frame in the space between y and the screen bottom. With height 320, y 60,
        // lineHeight 14, six rows and 16-px edges, the top is 60 + (320 - 176) / 2 = 132.
        int top = y + (getHeight() - (y + extraHeight + (lineHeight * textLabel.length) + spriteRects[4][3] + spriteRects[5][3])) / 2;
        System.out.println(new StringBuffer().append("p_height dans fdraw menu : ").append(top).toString());
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, image, (getWidth() - width) / 2, top, width, textLabel.length);

        int tiles = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
        for (int row = 0; row < textLabel.length; row++) {
            // The highlight row gets fill tiles from sprite 17 and end caps 15 and 16 over the
            // frame, before its text is drawn.
            if (row == selectedIndex) {
                g.setClip((getWidth() - width) / 2 + spriteRects[4][2], top + (lineHeight * row) + spriteRects[4][3], tiles * spriteRects[4][2], spriteRects[17][3]);
                for (int tile = 0; tile < tiles; tile++)
                    drawSprite(g, image, spriteRects[17], (getWidth() - width) / 2 + spriteRects[4][2] + tile * spriteRects[17][2], top + (lineHeight * row) + spriteRects[4][3]);
                drawSprite(g, image, spriteRects[15], (getWidth() - width) / 2, top + spriteRects[4][3] + row * spriteRects[1][3]);
                drawSprite(g, image, spriteRects[16], (getWidth() - width) / 2 + width - spriteRects[1][2], top + spriteRects[5][3] + row * spriteRects[1][3]);
            }
            game.font.drawCentered(g, getWidth() / 2, top + (lineHeight * row) + (lineHeight - TextUtil.fontHeight) / 2 + spriteRects[4][3], game.font.texts[textLabel[row]]);
        }
    }

    private void drawScrollList(Graphics g, int height, int titleIndex, int textIndex, int firstLine, int lastLine, int visibleLines, int lineCount) {
        drawBackground(g);
        drawTitleBar(g, game.font.texts[titleIndex]);
        // Shows lines firstLine to lastLine, wrapped at the same width initScroll counted with.
        game.font.drawWrapped(g, textMargin, 2 * gap + images[21].getHeight() + TextUtil.fontHeight
                + 2 * innerGap, getWidth() - 2 * textMargin, firstLine, lastLine,
                game.font.texts[textIndex], false);

        // The scroll bar appears only when lines are hidden. The thumb height is the track (height
        // minus one arrow height) divided by the number of window positions. With a 200-px area,
        // 7-px arrows, 30 lines and 10 visible, there are 21 positions, the thumb is 9 px, and at
        // firstLine 11 it sits 91 px down.
        if (lineCount > visibleLines) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(outlineColor);
            g.drawLine(
                    (getWidth() - ((spriteRects[10][2] / 2)) - 2),
                    2 * gap + images[21].getHeight() + TextUtil.fontHeight
                            + 2 * innerGap, (getWidth()
                    - ((spriteRects[10][2] / 2)) - 2), (2 * gap
                    + images[21].getHeight() + TextUtil.fontHeight
                    + 2 * innerGap)
                    + height - 1);
            g.setColor(outlineColor);
            g.fillRect((getWidth() - ((spriteRects[10][2] / 2)) - 3),
                    2 * gap + images[21].getHeight() + TextUtil.fontHeight + 2 * innerGap
                            + spriteRects[10][3]
                            + (firstLine - 1) * (height - (2 * spriteRects[10][3] / 2)) / (lineCount - visibleLines + 1),
                    3,
                    (height - (2 * spriteRects[10][3] / 2)) / (lineCount - visibleLines + 1));
            // The up and down arrows, sprites 10 and 11 of images[3], are clipped to the top and
            // bottom of the text area.
            g.setClip((getWidth() - spriteRects[10][2] - 1), 2 * gap
                            + images[21].getHeight() + TextUtil.fontHeight + 2 * innerGap,
                    spriteRects[10][2], spriteRects[10][3]);
            g.drawImage(images[3], getWidth() - spriteRects[10][2]
                            - spriteRects[10][0] - 1,
                    (2 * gap + images[21].getHeight() + TextUtil.fontHeight
                            + 2 * innerGap)
                            - spriteRects[10][1], Graphics.LEFT
                            | Graphics.TOP);
            g.setClip((getWidth() - spriteRects[11][2] - 1), (2 * gap
                            + images[21].getHeight() + TextUtil.fontHeight
                            + 2 * innerGap)
                            + height - spriteRects[11][3], spriteRects[11][2],
                    spriteRects[11][3]);
            g.drawImage(images[3], getWidth() - spriteRects[11][2]
                            - spriteRects[11][0] - 1,
                    (2 * gap + images[21].getHeight() + TextUtil.fontHeight
                            + 2 * innerGap)
                            + height - spriteRects[11][3]
                            - spriteRects[11][1],
                    Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    private int menuWidth(int[] textLabel) {
        int x = maxTextWidth(textLabel);
        // Takes the wider of the screen minus margins and the text plus padding, then rounds up to
        // whole 16-px top-edge tiles and adds two 24-px corners. At width 240, 180 px becomes 12
        // tiles, or 192 + 48 = 240.
        if (getWidth() - 2 * sideMargin >= x + 2 * columnPadding) {
            x = getWidth() - 2 * sideMargin;
        } else {
            x += 2 * columnPadding;
        }

        int tiles = 0;
        if (spriteRects[2][2] != 0)
            tiles = (x / spriteRects[2][2]) + (booleanToInt(x % spriteRects[2][2] != 0));
        x = tiles * spriteRects[2][2] + spriteRects[4][2] + spriteRects[5][2];
        return x;
    }

    private int pairedMenuWidth(int[] textLabel, int[] textValues, int[] counts) {
        // Without labels, each value is measured with its two arrows. With labels, each row is
        // measured as "label:" plus value and arrows, and entries without values count their label
        // alone.
        int width = 0;
        int valueOffset = 0;
        for (int entry = 0; entry < counts.length; entry++) {
            if (counts[entry] > 0) {
                for (int value = 0; value < counts[entry]; value++)
                    if (textLabel == null) {
                        width = Math.max(width, TextUtil.stringWidth(game.font.texts[textValues[value + valueOffset]]) + spriteRects[12][2] + spriteRects[13][2] + (TextUtil.spacing << 1));
                    } else {
                        width = Math.max(width, TextUtil.stringWidth(game.font.texts[textLabel[entry]]) + TextUtil.stringWidth(game.font.texts[textValues[value + valueOffset]]) + spriteRects[12][2] + spriteRects[13][2] + TextUtil.spacing * 3 + TextUtil.charSpacing + TextUtil.charWidth(':'));
                    }

                valueOffset += counts[entry];
                continue;
            }
            if (textLabel != null) {
                width = Math.max(width, TextUtil.stringWidth(game.font.texts[textLabel[entry]]));
            }
        }

        return width;
    }

    private int pairedFrameWidth(int[] textLabel, int[] textValues, int[] counts) {
        // The same rounding to whole edge tiles plus corners as menuWidth, applied to the widest
        // paired row.
        int x = pairedMenuWidth(textLabel, textValues, counts);
        int width = Math.max(getWidth() - (sideMargin << 1), x + (columnPadding << 1));
        int tiles = 0;
        if (spriteRects[2][2] != 0)
            tiles = width / spriteRects[2][2] + booleanToInt(width % spriteRects[2][2] != 0);
        return tiles * spriteRects[2][2] + spriteRects[4][2] + spriteRects[5][2];
    }

    private void drawTitleBar(Graphics g, String s) {
        int lines = TextUtil.lineCount(getWidth(), s);
        // The bar starts innerGap past both screen edges, so its side outline is off screen, and
        // it grows one font height per wrapped line of the title.
        drawTwoToneBar(g, -innerGap, gap + images[21].getHeight(), getWidth() + (2 * innerGap), (TextUtil.fontHeight) * lines + (2 * innerGap));
        game.font.drawWrapped(g, getWidth() >> 1, gap + images[21].getHeight() + innerGap, getWidth(), 1, lines, s, true);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawTwoToneBar(Graphics g, int x, int y, int width, int height) {
        // Top half in one colour and bottom half in another, then the outline, then a highlight
        // line on the join.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(topBarColor);
        g.fillRect(x, y, width, height / 2);

        g.setColor(lowerBarColor);
        g.fillRect(x, y + height / 2, width, height / 2);

        g.setColor(outlineColor);
        g.drawRect(x, y, width - 1, height - 1);

        g.setColor(highlightColor);
        g.drawLine(x, y + height / 2, x + width - 1, y + height / 2);
    }

    /**
     * scrollVisibleLines is how many lines fit in the area, and scrollLastLine starts there, so the
     * first view shows lines 1..scrollVisibleLines.
     */
    private void initScroll(int height, int textIndex) {
        // Lines are counted at the text width less both margins. The visible count is (height - 1)
        // / fontHeight, so 200 px of 12-px lines shows 16.
        this.scrollLineCount = TextUtil.lineCount(getWidth() - 2 * textMargin, game.font.texts[textIndex]);
        this.scrollHeight = height;
        this.scrollVisibleLines = (this.scrollHeight - 1) / TextUtil.fontHeight;
        this.scrollFirstLine = 1;
        this.scrollLastLine = this.scrollVisibleLines;
    }

    /**
     * The clock follows the game menu only when the timer is on and the game is not yet won.
     */
    private void setGameMenuOpen(boolean flag) {
        this.gameMenuOpen = flag;
        // With the timer off, the clock stays paused, as loadGame left it.
        if (SudokuDeluxe.instance.pref.timerEnabled && !gameWon)
            timerPaused = flag;
        updateCommands();
    }

    /**
     * Called from run after a clock jump. Outside the solution view it opens the game menu and
     * pauses; on the solution view it returns to the remembered mode and restarts the clock when
     * that is allowed.
     */
    private void togglePause() {
        if (inputMode != 2) {
            previousInputMode = inputMode;
            selectedIndex = 0;
            setGameMenuOpen(true);
            newGamePanelOpen = false;
            timerPaused = true;
        } else {
            inputMode = previousInputMode;
            setGameMenuOpen(false);
            if (SudokuDeluxe.instance.pref.timerEnabled && !gameWon)
                timerPaused = false;
        }
    }

    private void loadGame(boolean flag) {
        // Pausing first keeps run from counting time while the board is replaced, and restoring
        // previousInputMode leaves the solution view.
        timerPaused = true;
        inputMode = previousInputMode;

        if (flag) {
            // A new game asks the preferences to build one and starts the clock at zero. A saved
            // game puts the start back by the saved time, so the clock goes on from there.
            SudokuDeluxe.instance.pref.newGame();
            gameStartTime = System.currentTimeMillis();
            lastTickTime = gameStartTime;
            elapsedTime = 0;
            currentTime = gameStartTime;
        } else {
            currentTime = System.currentTimeMillis();
            gameStartTime = currentTime - SudokuDeluxe.instance.pref.elapsedTime;
            lastTickTime = currentTime;
            elapsedTime = SudokuDeluxe.instance.pref.elapsedTime;
        }

        cursorCell = 1;
        // The arrays are the preferences' own, so each move writes straight into the saved game.
        cellValues = SudokuDeluxe.instance.pref.values;
        cellStates = SudokuDeluxe.instance.pref.cellStates;
        candidates = SudokuDeluxe.instance.pref.notes;
        solution = SudokuDeluxe.instance.pref.solution;
        emptyCellCount = countEmpty(cellStates);

        gameWon = false;
        newGamePanelOpen = false;
        setGameMenuOpen(false);
        // The clock runs only when the timer is on; otherwise it stays paused for the whole game.
        if (SudokuDeluxe.instance.pref.timerEnabled)
            timerPaused = false;
    }

    private static int countEmpty(int[] states) {
        // Counts cells not given: a puzzle with 30 given cells gives 51.
        int given = 0;
        for (int i = 1; i < 82; i++)
            if (states[i] == 3)
            {
                given++;
            }

        return 81 - given;
    }

}
