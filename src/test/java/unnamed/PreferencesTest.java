/*
 * Checks the Preferences object in three ways. The first test checks that newGame deals a solved
 * grid, with fewer givens on each harder level, and clears the previous board. The second checks
 * that gameCompleted counts every win per level but keeps the best time, in whole seconds, only
 * when the timer was on. The third checks that a second saveGame replaces the first and that a
 * fresh Preferences reads every saved field back. The first two tests build their own Preferences;
 * the third takes it from Phone after Phone.start.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules of a new puzzle, of a won game, and saving and reading back.
 */
public class PreferencesTest {

    @Test
    public void aNewPuzzleIsAValidGridWithFewerGivensOnHarderLevels() {
        Preferences pref = new Preferences();
        // One more than the 81 cells, so the first level always passes the fewer-givens check.
        int lastGivens = 82;
        short[] first = null;
        for (int level = 0; level < ValueFormat.levelCount; level++) {
            pref.level = level;
            // The third stats entry counts started games, which newGame must raise by one.
            int started = pref.stats[level][2];
            // Leftover notes and a filled count are set first so the later assertions show that
            // newGame clears them.
            pref.notes[5][0] = 2;
            pref.filledCount = 7;
            pref.newGame();
            for (int k = 0; k < 9; k++) {
                int row = 0, column = 0, block = 0;
                for (int j = 0; j < 9; j++) {
                    // Cells are numbered 1 to 81, hence the +1. Each row, column and block must
                    // set bits 1 to 9 exactly once, which gives the mask 0x3FE. For example, block
                    // k=4 starts at 27*1+3*1+1, which is cell 31.
                    row |= 1 << pref.solution[9 * k + j + 1];
                    column |= 1 << pref.solution[9 * j + k + 1];
                    block |= 1 << pref.solution[27 * (k / 3) + 3 * (k % 3) + 9 * (j / 3) + j % 3 + 1];
                }
                assertEquals(0x3FE, row);
                assertEquals(0x3FE, column);
                assertEquals(0x3FE, block);
            }
            int givens = 0;
            for (int cell = 1; cell < 82; cell++) {
                // State 3 marks a given, which must show its solution value; every other cell must
                // be in state 0 and empty.
                if (pref.cellStates[cell] == 3) {
                    givens++;
                    assertEquals(pref.solution[cell], pref.values[cell]);
                } else {
                    assertEquals(0, pref.cellStates[cell]);
                    assertEquals(0, pref.values[cell]);
                }
                assertEquals(0, pref.notes[cell][0]);
            }
            assertTrue(givens < lastGivens);
            lastGivens = givens;
            assertEquals(0, pref.filledCount);
            assertEquals(started + 1, pref.stats[level][2]);
            assertTrue(pref.gameInProgress);
            if (first == null)
                first = (short[]) pref.solution.clone();
        }
        // The first level's solution must differ from the last level's, so repeating one grid
        // fails.
        assertFalse(java.util.Arrays.equals(first, pref.solution));
    }

    @Test
    public void aWinKeepsTheBestTimeOnlyWhenTheTimerWasOn() {
        Preferences pref = new Preferences();
        // The best time and the win count start at zero.
        pref.stats = new int[3][3]; // no game won yet
        pref.timerEnabled = true;
        pref.level = 2;
        pref.gameInProgress = true;
        // 90500 ms is kept as 90 seconds, with the fraction dropped.
        pref.elapsedTime = 90500;
        pref.gameCompleted();
        assertEquals(90, pref.stats[2][0]);
        assertEquals(1, pref.stats[2][1]);
        assertFalse(pref.gameInProgress);
        pref.elapsedTime = 120000; // slower
        pref.gameCompleted();
        assertEquals(90, pref.stats[2][0]);
        pref.elapsedTime = 60000; // faster
        // With the timer off, a faster time must not replace the best, but the win still counts
        // toward the four expected at the end.
        pref.timerEnabled = false;
        pref.gameCompleted();
        assertEquals(90, pref.stats[2][0]);
        pref.timerEnabled = true;
        pref.gameCompleted();
        assertEquals(60, pref.stats[2][0]);
        assertEquals(4, pref.stats[2][1]);
        assertEquals(0, pref.stats[0][1]);
    }

    @Test
    public void whatIsSavedIsReadBackAndASecondSaveReplacesTheFirst() throws Exception {
        Phone.start();
        Preferences pref = Phone.pref();
        // The first save is overwritten by the second, so the reader must see only the later
        // values.
        pref.newGame();
        pref.saveGame();
        pref.language = 3;
        pref.showLanguageMenu = false;
        pref.soundEnabled = false;
        pref.stats[1] = new int[] {75, 2, 5};
        pref.values[4] = 6;
        pref.cellStates[4] = 2;
        pref.notes[7] = new int[] {2, 8, 9, 0, 0};
        pref.filledCount = 1;
        pref.elapsedTime = 42000;
        pref.level = 2;
        pref.timerEnabled = false;
        pref.saveGame();

        // A new Preferences must load the stored data on construction.
        Preferences read = new Preferences();
        assertEquals(3, read.language);
        assertFalse(read.showLanguageMenu);
        assertFalse(read.soundEnabled);
        assertArrayEquals(pref.stats[1], read.stats[1]);
        assertArrayEquals(pref.stats[0], read.stats[0]);
        assertArrayEquals(pref.values, read.values);
        assertArrayEquals(pref.solution, read.solution);
        assertArrayEquals(pref.cellStates, read.cellStates);
        assertArrayEquals(pref.notes[7], read.notes[7]);
        assertEquals(1, read.filledCount);
        assertEquals(42000, read.elapsedTime);
        assertTrue(read.gameInProgress);
        assertEquals(2, read.level);
        assertFalse(read.timerEnabled);
    }
}
