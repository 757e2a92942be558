package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 9 to 15: a game from its settings to the win, its menu, and coming back to it.
 */
public class GameTest {

    /**
     * These are the colours of the top-left pixel of the drawn images; Phone.count adds the opaque
     * alpha byte.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00A000;
    // Where the cursor is: each new or continued game puts it on cell 1.
    private int cursor;

    @Before
    public void mainMenu() throws Exception {
        start();
        toMainMenu();
    }

    /** From the main menu with no game in progress, a new game of this level, the timer on. */
    private void newGame(int level) {
        fire(); // Play
        // right(level) counts from Easy, the level of a first start. down(2) passes the timer
        // line, which is left on, and reaches Start.
        right(level);
        down(2);
        fire(); // Start
        cursor = 1;
    }

    /** Makes the cell one to fill, giving another cell in its place. */
    private static void open(int cell) {
        Preferences pref = pref();
        // This searches down from cell 81 for an empty cell to become given, so the number of
        // givens stays the same. It does nothing when the cell is not given.
        for (int other = 81; pref.cellStates[cell] == 3; other--) {
            if (pref.cellStates[other] == 0) {
                pref.cellStates[other] = 3;
                pref.values[other] = pref.solution[other];
                pref.cellStates[cell] = 0;
                pref.values[cell] = 0;
            }
        }
    }

    /** Moves the cursor to the cell with the right and down keys, which wrap. */
    private void moveTo(int cell) {
        // The +9 keeps the difference positive. From column 8 to column 0 it is one press right:
        // (0 - 8 + 9) % 9 = 1.
        right(((cell - 1) % 9 - (cursor - 1) % 9 + 9) % 9);
        down(((cell - 1) / 9 - (cursor - 1) / 9 + 9) % 9);
        cursor = cell;
    }

    /** The right digit in cell 1 and the note 3 in cell 2. */
    private void digitAndNote() {
        open(1);
        open(2);
        play(1, pref().solution[1]);
        moveTo(2);
        // '#' switches to notes, so this 3 becomes a note in cell 2, not a digit.
        keys("#3");
    }

    /** The game menu's last entry: the main menu, saving the game. */
    private static void leaveToMainMenu() {
        key('*');
        up(1); // wraps to Menu
        fire();
    }

    private void play(int cell, int digit) {
        moveTo(cell);
        // The key code of a digit key is its character, '0' + digit.
        key('0' + digit);
    }

    @Test
    public void settingsChooseLevelAndTimerAndStartMakesAPuzzleOfThatLevel() throws Exception {
        fire();
        assertShown("New game");
        assertShown("Easy");
        right(1);
        assertShown("Medium");
        down(1);
        left(1);
        assertShown("No");
        down(1);
        fire();
        assertEquals(1, pref().level);
        assertFalse(pref().timerEnabled);
        assertTrue(pref().gameInProgress);
        // This counts one started game on Medium.
        assertEquals(1, pref().stats[1][2]);
        int givens = 0;
        for (int cell = 1; cell < 82; cell++)
            if (pref().cellStates[cell] == 3)
                givens++;
        assertTrue(givens > 0 && givens < 81);
        Thread.sleep(300);
        // 300 ms would show on a running clock; with the timer off it stays at 0.
        assertEquals(0, pref().elapsedTime); // the timer is off
    }

    @Test
    public void digitsGoInOpenCellsWithConflictsMarkedAndCounted() throws Exception {
        newGame(0);
        open(1);
        open(9);
        // The digit is the solution's digit, so cell 1 is valid alone.
        int digit = pref().solution[1];
        play(1, digit);
        assertEquals(digit, pref().values[1]);
        assertEquals(1, pref().cellStates[1]);
        assertEquals(1, pref().filledCount);
        assertEquals(0, paint().count(RED));

        left(1); // wraps to cell 9
        // Cell 9 is in the same row as cell 1, so the same digit marks both as conflicting and
        // draws two red images.
        key('0' + digit);
        assertEquals(digit, pref().values[9]);
        assertEquals(2, pref().cellStates[9]);
        assertEquals(2, pref().cellStates[1]);
        assertEquals(2, pref().filledCount);
        assertEquals(2, paint().count(RED));

        // Clearing cell 9 turns cell 1 back to valid and takes cell 9 out of the count.
        key('0');
        assertEquals(0, pref().values[9]);
        assertEquals(0, pref().cellStates[9]);
        assertEquals(1, pref().cellStates[1]);
        assertEquals(1, pref().filledCount);

        int given = 81;
        while (pref().cellStates[given] != 3)
            given--;
        // left(1) moved the cursor without moveTo, so its place is set here.
        cursor = 9;
        // solution % 9 + 1 is always another digit (9 gives 1), and a given cell keeps its value
        // anyway.
        play(given, pref().solution[given] % 9 + 1);
        assertEquals(pref().solution[given], pref().values[given]);
        assertEquals(1, pref().filledCount);
        Thread.sleep(1100);
        // The clock counts while the board is shown.
        assertTrue(pref().elapsedTime >= 1000);
    }

    @Test
    public void notesHoldFourAndZeroTakesTheLastOff() throws Exception {
        newGame(0);
        open(1);
        key('#');
        keys("12345");
        assertEquals(4, pref().notes[1][0]);
        assertEquals(1, pref().notes[1][1]);
        assertEquals(3, pref().notes[1][3]);
        assertEquals(5, pref().notes[1][4]); // the fifth replaces the last
        assertEquals(0, pref().values[1]);
        key('0');
        assertEquals(3, pref().notes[1][0]);
        // '0' in note mode takes off the last note and clears its slot.
        assertEquals(0, pref().notes[1][4]);
        key('#');
        key('7');
        assertEquals(7, pref().values[1]);
    }

    @Test
    public void gameMenuResumesTogglesShowsTheSolutionAsksForANewGameAndLeavesSaved() throws Exception {
        newGame(0);
        open(1);
        open(2);
        int digit = pref().solution[1];
        play(1, digit);
        play(2, digit);
        // Cells 1 and 2 share a row, so the same digit makes both red.
        assertEquals(2, paint().count(RED));
        key('*');
        assertShown("Resume");
        assertShown("Highlight:");
        down(2);
        right(1); // Show errors: No
        assertFalse(pref().showErrors);
        up(1);
        left(1); // Highlight: No
        assertFalse(pref().highlightLines);
        up(1);
        fire(); // Resume
        // With Show errors off, the conflicts are no longer drawn red.
        assertEquals(0, paint().count(RED));

        key('*');
        down(3);
        fire(); // Solution
        Phone solution = paint();
        // The player's right digit in cell 1 is drawn green and the wrong one in cell 2 red, even
        // with Show errors off.
        assertEquals(1, solution.count(GREEN));
        assertEquals(1, solution.count(RED));
        key('*'); // back to the board
        key('*');
        down(4);
        fire(); // New game asks first
        assertShown("New game");
        down(1);
        fire(); // No
        assertShown("Resume");
        assertEquals(digit, pref().values[2]);
        down(3); // No left the selection on the second entry
        // This asks again, and Yes is its first choice.
        fire();
        fire(); // Yes
        assertEquals(0, pref().filledCount);
        // The new game counts a second started game on Easy.
        assertEquals(2, pref().stats[0][2]);

        leaveToMainMenu();
        assertShown("Play");
        // A new Preferences reads the record store, so this shows that leaving saved the game.
        assertTrue(new Preferences().gameInProgress);
    }

    @Test
    public void continueBringsBackTheBoardNotesAndTime() throws Exception {
        newGame(0);
        digitAndNote();
        Thread.sleep(1100);
        leaveToMainMenu();
        long time = pref().elapsedTime;
        // The arrays are changed in place, so a copy is kept to compare with.
        short[] values = (short[]) pref().values.clone();

        fire(); // Play
        assertShown("Game in progress");
        down(1);
        fire(); // New game
        // Cancel on the question keeps the game in progress.
        softKey("Cancel");
        assertShown("Continue");
        fire();
        assertArrayEquals(values, pref().values);
        assertEquals(3, pref().notes[2][1]);
        assertEquals(1, pref().filledCount);
        Thread.sleep(200);
        // The clock goes on from the time saved on leaving, not from zero.
        assertTrue(pref().elapsedTime >= time);
    }

    @Test
    public void aGameAndTheSettingsComeBackAfterTheProgramWasClosed() throws Exception {
        start("file"); // the first start with files in this JVM's new home folder
        softKey("Next");
        down(2);
        fire(); // Deutsch
        down(1);
        fire(); // no sound
        newGame(1); // Mittel
        digitAndNote();
        Thread.sleep(1100);
        short[] values = (short[]) pref().values.clone();
        leaveToMainMenu();
        long saved = pref().elapsedTime;
        assertTrue(saved >= 1000);
        softKey("Exit"); // the soft keys keep the language of the start
        fire(); // Ja

        start("file");
        softKey("Weiter");
        assertShown("Ton einschalten?"); // no language screen this time
        fire();
        assertFalse(pref().soundEnabled);
        fire(); // Spielen
        assertShown("Laufendes Spiel");
        fire(); // Fortsetzen
        assertArrayEquals(values, pref().values);
        assertEquals(3, pref().notes[2][1]);
        assertEquals(1, pref().filledCount);
        assertEquals(1, pref().level);
        // The timer setting is saved with the game.
        assertTrue(pref().timerEnabled);
        Thread.sleep(100);
        assertTrue(pref().elapsedTime >= saved); // the clock goes on from the saved time
        leaveToMainMenu();
        fire(); // Spielen
        down(1);
        fire(); // Neues Spiel
        assertShown(text(34)); // the saved level, on the new-game settings
    }

    @Test
    public void theLastValidDigitShowsTheWinAndCountsIt() throws Exception {
        newGame(0);
        int last = 81;
        // Cell 81 is opened so that it is surely the last cell filled; the loop fills every other
        // open cell with its right digit.
        open(last);
        for (int cell = 1; cell < last; cell++)
            if (pref().cellStates[cell] != 3)
                play(cell, pref().solution[cell]);
        assertTrue(pref().gameInProgress);
        // This waits so the best time is at least one second.
        Thread.sleep(1100);
        play(last, pref().solution[last]);
        assertShown("Well done!");
        assertShown("Your time:");
        assertFalse(pref().gameInProgress);
        assertEquals(1, pref().stats[0][1]);
        assertTrue(pref().stats[0][0] >= 1); // the best time, in seconds
        fire(); // New game
        assertTrue(pref().gameInProgress);
        // The new game from the win screen counts as the second started game.
        assertEquals(2, pref().stats[0][2]);
        assertFalse(paint().shows("Well done!"));
    }

    @Test
    public void theClockStopsUnderMenusAndAJumpOpensTheGameMenu() throws Exception {
        newGame(0);
        Thread.sleep(1100);
        key('*');
        Thread.sleep(100); // the tick under way ends
        long paused = pref().elapsedTime;
        assertTrue(paused >= 1000);
        Thread.sleep(500);
        // The clock stays still while the game menu is shown.
        assertEquals(paused, pref().elapsedTime);
        fire(); // Resume
        Thread.sleep(300);
        assertTrue(pref().elapsedTime > paused);

        // The loop stands still for over 5 s, as when the phone sleeps.
        canvas().running = false;
        // join waits until the loop thread has ended, so no tick runs during the sleep.
        canvas().loopThread.join();
        long before = pref().elapsedTime;
        Thread.sleep(5200);
        canvas().running = true;
        // A Thread can be started only once, so a new one runs the canvas.
        canvas().loopThread = new Thread(canvas());
        canvas().loopThread.start();
        Thread.sleep(200);
        assertShown("Resume");
        // The gap of over 5 s is not added to the clock, and the game menu opens instead.
        assertTrue(pref().elapsedTime < before + 1000);
    }
}
