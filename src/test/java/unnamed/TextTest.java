/*
 * Checks the per-language text tables loaded by GameFont, and the word wrap of drawWrapped as seen
 * through the strings a Phone graphics object records.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The texts of each language and the word wrap of the long ones.
 */
public class TextTest {

    @Test
    public void everyLanguageHasAllItsTextsInOrder() {
        GameFont font = new GameFont();
        for (int language = 0; language < 5; language++) {
            font.loadLanguage(language);
            for (int i = 0; i < font.texts.length; i++)
                assertEquals(i == 47, font.texts[i].length() == 0);
            // Language names keep their own spelling in every table.
            assertEquals("Español", font.texts[9]);
            assertTrue(font.texts[23].length() > 100); // the rules, not a short text in their place
        }
    }

    @Test
    public void wrappedLinesKeepEveryWordAndFitTheWidth() throws Exception {
        Phone.start();
        String text = "Unbreakablewordwiderthanthewholeline and then a few short words to wrap";
        // The width is exactly one line of words, so the wrap points are known in advance.
        int width = TextUtil.stringWidth("and then a few");
        Phone g = new Phone();
        new GameFont().drawWrapped(g, 0, 0, width, 1, 99, text, false);
        assertEquals(TextUtil.lineCount(width, text), g.drawnTexts.size());
        assertEquals("Unbreakablewordwiderthanthewholeline", g.drawnTexts.elementAt(0));
        assertEquals("and then a few", g.drawnTexts.elementAt(1));
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < g.drawnTexts.size(); i++) {
            String line = (String) g.drawnTexts.elementAt(i);
            assertTrue(i == 0 || TextUtil.stringWidth(line) <= width);
            joined.append(i == 0 ? "" : " ").append(line);
        }
        // Rejoining the lines with single spaces must rebuild the text, so no word is lost or
        // split.
        assertEquals(text, joined.toString());

        g = new Phone();
        new GameFont().drawWrapped(g, 0, 0, width, 2, 3, text, true);
        assertEquals(2, g.drawnTexts.size());
        assertEquals("and then a few", g.drawnTexts.elementAt(0));
    }
}
