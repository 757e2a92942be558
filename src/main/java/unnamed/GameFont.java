package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;

/**
 * The texts of the chosen language, drawn in black with the system font. Each draw narrows the
 * clip to the text it draws, so the caller resets the clip before drawing anything else.
 */
public final class GameFont {

    public String[] texts = new String[54];

    /**
     * Reads "/lang/N.txt": UTF-8, one text per line, in the order of the indices.
     */
    public void loadLanguage(int language) {
        try {
            InputStream in = getClass().getResourceAsStream(
                    new StringBuffer().append("/lang/").append(language).append(".txt").toString());
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int index = 0;
            int c;
            // Reading stops once all 54 slots are filled, so any lines after the 54th are ignored.
            while (index < texts.length && (c = reader.read()) != -1) {
                if (c == '\n') {
                    texts[index++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // The last line has no '\n' after it, so it is stored here. A file that ends with '\n'
            // puts an empty text in the next slot.
            if (index < texts.length)
                texts[index] = line.toString();
            reader.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Failure: /lang/").append(language).toString());
        }
    }

    public void drawCentered(Graphics g, int x, int y, String s) {
        // Example: a 40-pixel text centred on x = 60 starts at x = 40.
        drawLeft(g, x - TextUtil.stringWidth(s) / 2, y, s);
    }

    public void drawLeft(Graphics g, int x, int y, String s) {
        g.setClip(x, y, TextUtil.stringWidth(s), TextUtil.fontHeight);
        g.setColor(0);
        g.setFont(TextUtil.font);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws lines firstLine..lastLine (1-based) of the text wrapped as TextUtil.lineCount wraps
     * it, one font height apart from y. x is the centre of the lines when centered is set.
     */
    public void drawWrapped(Graphics g, int x, int y, int width, int firstLine, int lastLine, String s, boolean centered) {
        int line = 1;
        for (int start = 0; start < s.length() && line <= lastLine; line++) {
            int end = TextUtil.lineEnd(width, s, start);
            // The lines before firstLine are still wrapped and skipped, so the shown lines break
            // exactly where lineCount counts them.
            if (line >= firstLine) {
                String text = s.substring(start, end);
                if (centered)
                    drawCentered(g, x, y, text);
                else
                    drawLeft(g, x, y, text);
                y += TextUtil.fontHeight;
            }
            // The +1 skips the space that ended the line. At the end of the text, lineEnd returns
            // s.length(), which ends the loop.
            start = end + 1;
        }
    }
}
