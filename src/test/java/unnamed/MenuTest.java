/*
 * Tests the main menu's six entries and their wrap-around, the exit prompt, the help page's
 * scrolling, the links between the rules and about pages, the statistics reset in the options, and
 * the statistics screen. Before each test, Phone starts the MIDlet anew with record stores in
 * memory and walks to the main menu. Tests then drive the game only through keys and soft keys,
 * and check the texts a paint draws and the fields of pref(). Some tests write stats straight into
 * pref() before opening a screen that reads them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4 to 8: the main menu, exit, the text pages, the options and the statistics.
 */
public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void mainMenuHasSixEntriesAndWrapsUpAndDown() throws Exception {
        Phone g = paint();
        // Texts 13 to 18 are the six entries; toMainMenu already checked the first.
        for (int i = 13; i <= 18; i++)
            assertTrue(g.shows(text(i)));
        up(1); // from Play to Exit
        fire();
        assertShown("Quit the game?");
        softKey("Cancel");
        up(1);
        down(1); // from Exit back to Play
        fire();
        assertShown("Level:"); // no game in progress: the new game settings
    }

    @Test
    public void exitAsksAndNoOrCancelGoBackWhileYesQuits() throws Exception {
        softKey("Exit");
        assertShown("Quit the game?");
        softKey("Cancel");
        assertShown("Play");
        softKey("Exit");
        down(1);
        fire(); // No
        assertShown("Play");
        // Changed before quitting so that reading a new Preferences afterwards proves saveGame ran
        // on the way out.
        pref().soundEnabled = false;
        softKey("Exit");
        fire(); // Yes
        assertFalse(canvas().running);
        canvas().loopThread.join(1000);
        assertFalse(canvas().loopThread.isAlive());
        assertFalse(new Preferences().soundEnabled); // saved on the way out
    }

    @Test
    public void helpRulesAndAboutScrollAndLeadToEachOther() throws Exception {
        up(2);
        fire();
        assertShown("Help");
        // More wrapped lines than the paint draws means the page has to scroll.
        int lines = TextUtil.lineCount(canvas().getWidth() - 10, text(25));
        Phone top = paint();
        int shown = top.drawnTexts.size() - 1; // less the title
        assertTrue(shown < lines);
        // Pressing down more times than there are lines overshoots, so the view must stop at the
        // end and still draw as many lines.
        down(lines + 5); // stops at the last line
        Phone bottom = paint();
        assertEquals(shown + 1, bottom.drawnTexts.size());
        assertFalse(bottom.drawnTexts.elementAt(1).equals(top.drawnTexts.elementAt(1)));
        up(lines + 5); // back to the top
        // Vector.equals compares element by element, so the paint must match the top one exactly.
        assertEquals(top.drawnTexts, paint().drawnTexts);
        softKey("Menu");

        up(3);
        fire();
        assertShown("Rules");
        softKey("About");
        assertShown("About");
        softKey("Rules");
        assertShown("Rules");
        softKey("Menu");
        assertShown("Play");
    }

    @Test
    public void optionsResetStatisticsOnlyAfterYes() throws Exception {
        // A non-zero Hard win count makes a refused reset visible.
        pref().stats[2][1] = 4;
        down(2);
        fire();
        assertShown("Options");
        up(1); // wraps to Reset statistics
        fire();
        assertShown("Reset the statistics?");
        down(1);
        fire(); // No
        assertShown("Options");
        assertEquals(4, pref().stats[2][1]);
        up(1);
        fire();
        fire(); // Yes
        assertEquals(0, pref().stats[2][1]);
        assertShown("Statistics");
        assertShown("0 / 0");
        softKey("Menu");
        assertShown("Play");
    }

    @Test
    public void statisticsShowBestTimeAndGamesOfEachLevel() throws Exception {
        // Easy has a best of 65 s, formatted as "01:05", and 2 wins of 3 games; Hard has no best
        // time yet (0), shown as "00:00".
        pref().stats[0] = new int[] {65, 2, 3};
        pref().stats[2] = new int[] {0, 0, 1};
        down(1);
        fire();
        assertShown("Easy");
        assertShown("01:05 min");
        assertShown("2 / 3");
        right(1);
        assertShown("Medium");
        assertShown("0 / 0");
        left(2); // wraps to Hard
        assertShown("Hard");
        assertShown("00:00 min");
        assertShown("0 / 1");
    }
}
