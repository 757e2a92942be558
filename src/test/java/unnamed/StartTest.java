/*
 * Drives the phone simulation through the opening screens: loading, the title, and the first-start
 * questions for language and sound. It then reaches the same choices again from the Options menu.
 * Each test calls start() afresh, moves with down, up and fire, and checks texts in the language
 * just chosen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Jobs 1 to 3: the start, the language and the sound.
 */
public class StartTest {

    @Test
    public void titleFollowsLoadingAndMovesOnAfterTwoSecondsOrOnFire() throws Exception {
        start();
        assertTrue(loadingShown);
        long title = System.currentTimeMillis();
        waitFor(TextUtil.languageTitles[0]);
        // The title must stay up for more than 1.5 seconds, which leaves slack below the
        // two-second wait.
        assertTrue(System.currentTimeMillis() - title > 1500);

        start();
        fire();
        assertShown(TextUtil.languageTitles[0]);
    }

    @Test
    public void languageIsChosenAtFirstStartAndFromOptionsAndSwitchesTextsAtOnce() throws Exception {
        start();
        softKey("Next");
        assertEquals(1, softKeys().size()); // no Cancel on the first start
        // One step down from English selects French, which is language 1.
        down(1);
        assertShown("Langue");
        fire();
        assertEquals(1, pref().language);
        assertFalse(pref().showLanguageMenu);
        assertShown("Activer le son ?");
        fire();
        assertShown("Jouer");

        // Two steps down from Play reach Options.
        down(2);
        fire();
        assertShown("Options");
        down(1);
        fire();
        assertShown("Langue");
        assertEquals(2, softKeys().size()); // Select and Cancel
        up(2); // wraps to Spanish
        fire();
        // From French (1), two steps up pass English (0) and wrap to the last entry, 4.
        assertEquals(4, pref().language);
        assertShown("Opciones");
        assertShown("Borrar estadísticas");
    }

    @Test
    public void soundIsAskedAtStartAndFromOptions() throws Exception {
        start();
        softKey("Next");
        fire();
        assertShown("Turn the sound on?");
        // One step down selects No.
        down(1);
        fire();
        assertFalse(pref().soundEnabled);
        assertShown("Play");

        down(2);
        fire();
        // The first fire opens Options; the second picks its first entry, the sound question.
        fire();
        assertShown("Turn the sound on?");
        up(1);
        fire();
        assertTrue(pref().soundEnabled);
        assertShown("Reset statistics");
    }
}
