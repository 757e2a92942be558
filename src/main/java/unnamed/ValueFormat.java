package unnamed;

/**
 * Values shown on the statistics screen.
 */
public final class ValueFormat {

    // Easy, Medium and Hard
    public static final int levelCount = 3;

    private ValueFormat() {
    }

    /**
     * A time in seconds as "mm:ss", like the game clock. Example: 754 gives "12:34".
     */
    public static String format(int seconds) {
        StringBuffer sb = new StringBuffer();
        // Minutes are not capped: 6000 s gives "100:00".
        int minutes = seconds / 60;
        if (minutes < 10)
            sb.append('0');
        sb.append(minutes).append(':');
        if (seconds % 60 < 10)
            sb.append('0');
        // Seconds always take two digits: 65 gives "01:05".
        return sb.append(seconds % 60).toString();
    }
}
