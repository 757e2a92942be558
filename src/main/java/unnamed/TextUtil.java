package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text metrics of the phone's system font, shared by the canvas and GameFont.
 */
public final class TextUtil {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    // Padding beside a text, the width of one space.
    public static int spacing = font.charWidth(' ');
    // The system font's widths already hold the gap between two characters.
    public static int charSpacing = 0;
    // Title of the language screen, in each language.
    public static String[] languageTitles = {"Language", "Langue", "Sprache", "Lingua", "Idioma"};

    private TextUtil() {
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * Number of lines of the text when it is wrapped at spaces into lines of at most width pixels.
     */
    public static int lineCount(int width, String s) {
        int lines = 0;
        // An empty text gives 0 lines. Each step skips the space that ended the line before.
        for (int start = 0; start < s.length(); start = lineEnd(width, s, start) + 1)
            lines++;
        return lines;
    }

    /**
     * Index of the space, or of the end of the text, that ends the line starting at start. A word
     * wider than the line stands alone on its line.
     */
    static int lineEnd(int width, String s, int start) {
        // When there is no space left, the whole rest is one line, whatever its width.
        int end = s.indexOf(' ', start);
        if (end < 0)
            return s.length();
        // end is always the space that ends the words that fit so far, so the first word stays on
        // the line even if it is too wide.
        while (end < s.length()) {
            int next = s.indexOf(' ', end + 1);
            if (next < 0)
                next = s.length();
            // The width is measured up to the next space, so the trailing space is not counted.
            if (font.substringWidth(s, start, next - start) > width)
                break;
            end = next;
        }
        return end;
    }
}
