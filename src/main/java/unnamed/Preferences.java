package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The settings, the game in progress and the statistics. What is kept between two runs is saved
 * by saveGame in one record store and read back by the constructor.
 */
public final class Preferences {

    private static final String storeName = "sudoku";
    // Given cells kept on Easy, Medium and Hard
    private static final int[] givenCounts = {36, 30, 25};

    public int language = 0;
    public boolean showLanguageMenu = true;
    public boolean soundEnabled = true;
    // Settings of the game in progress, saved with it
    public int level = 0;
    public boolean timerEnabled = true;
    // Shown at their first value when the program starts, so they are not saved
    public boolean highlightLines = true;
    public boolean showErrors = true;
    // Cells 1..81, row by row. Slot 0 is never used.
    public short[] values = new short[82];
    public short[] solution = new short[82];
    public int[] cellStates = new int[82]; // 0 empty, 1 valid, 2 conflicting, 3 given
    public int[][] notes = new int[82][5]; // slot 0 is the count, 1..4 the notes
    public int filledCount = 0;
    public long elapsedTime = 0; // ms
    public boolean gameInProgress = false;
    // For each level: best time in seconds (0 while there is none), games won, games started.
    public int[][] stats = new int[ValueFormat.levelCount][3];
    private Random random = new Random();

    /**
     * A first start finds no record store and keeps the defaults.
     */
    public Preferences() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The fields are read in the very order saveGame writes them. A field added to one
            // method has to be added to the other at the same place, or every later field is
            // misread.
            language = in.readInt();
            showLanguageMenu = in.readBoolean();
            soundEnabled = in.readBoolean();
            for (int l = 0; l < ValueFormat.levelCount; l++)
                for (int k = 0; k < 3; k++)
                    stats[l][k] = in.readInt();
            gameInProgress = in.readBoolean();
            filledCount = in.readInt();
            elapsedTime = in.readLong();
            level = in.readInt();
            timerEnabled = in.readBoolean();
            for (int cell = 1; cell < 82; cell++) {
                values[cell] = in.readShort();
                solution[cell] = in.readShort();
                cellStates[cell] = in.readInt();
                for (int k = 0; k < 5; k++)
                    notes[cell][k] = in.readInt();
            }
        } catch (Exception e) {
            // This is also reached when the record ends early. The fields read before that keep
            // their read values, and the rest keep their defaults.
            System.out.println("No saved game");
        }
    }

    public void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeBoolean(showLanguageMenu);
            out.writeBoolean(soundEnabled);
            for (int l = 0; l < ValueFormat.levelCount; l++)
                for (int k = 0; k < 3; k++)
                    out.writeInt(stats[l][k]);
            out.writeBoolean(gameInProgress);
            out.writeInt(filledCount);
            out.writeLong(elapsedTime);
            out.writeInt(level);
            out.writeBoolean(timerEnabled);
            for (int cell = 1; cell < 82; cell++) {
                out.writeShort(values[cell]);
                out.writeShort(solution[cell]);
                out.writeInt(cellStates[cell]);
                for (int k = 0; k < 5; k++)
                    out.writeInt(notes[cell][k]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The first record added to a new store gets id 1, which is the id that the
            // constructor and setRecord use.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Failure: saveGame");
        }
    }

    /**
     * A new random puzzle of the current level. The arrays are changed in place, because the
     * canvas holds them.
     */
    public void newGame() {
        // fits also looks at cells after the one being filled, so every solution cell must be 0
        // before fill starts.
        for (int cell = 1; cell < 82; cell++) {
            solution[cell] = 0;
            values[cell] = 0;
            cellStates[cell] = 0;
            for (int k = 0; k < 5; k++)
                notes[cell][k] = 0;
        }
        fill(1);
        // Cells are drawn at random until the level's number of givens is kept.
        for (int given = 0; given < givenCounts[level]; ) {
            int cell = 1 + random.nextInt(81);
            // A cell drawn a second time is not counted again, so exactly givenCounts[level] cells
            // end up given.
            if (cellStates[cell] != 3) {
                cellStates[cell] = 3;
                values[cell] = solution[cell];
                given++;
            }
        }
        // Only the cells the player fills are counted here; the givens are not.
        filledCount = 0;
        elapsedTime = 0;
        gameInProgress = true;
        // A game counts as started here, when it is made, whether or not it is won later.
        stats[level][2]++;
    }

    /**
     * Counts the win, keeps the time as the best one when the timer was on and it is better, and
     * ends the game in progress.
     */
    public void gameCompleted() {
        // The time is truncated to whole seconds: 1999 ms gives 1.
        int seconds = (int) (elapsedTime / 1000);
        stats[level][1]++;
        // A best time of 0 means there is none yet, so the first timed win always sets it. Wins
        // with the timer off are counted but never set a time.
        if (timerEnabled && (stats[level][0] == 0 || seconds < stats[level][0]))
            stats[level][0] = seconds;
        gameInProgress = false;
    }

    /**
     * Fills the solution from this cell to the last one, trying the digits in a random order and
     * going back when none fits.
     */
    private boolean fill(int cell) {
        if (cell == 82)
            return true;
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // This is a Fisher-Yates shuffle: every order of the nine digits is equally likely for the
        // given Random.
        for (int i = 8; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int digit = digits[i];
            digits[i] = digits[j];
            digits[j] = digit;
        }
        for (int i = 0; i < 9; i++) {
            if (fits(cell, digits[i])) {
                solution[cell] = (short) digits[i];
                if (fill(cell + 1))
                    return true;
            }
        }
        // The cell is reset before going back, so an earlier cell trying its next digit does not
        // see this cell's last try.
        solution[cell] = 0;
        return false;
    }

    /**
     * Whether no cell of the same row, column or 3x3 block holds the digit yet.
     */
    private boolean fits(int cell, int digit) {
        // Cells 1..81 map to rows and columns 0..8. Example: cell 20 is row 2, column 1.
        int row = (cell - 1) / 9;
        int column = (cell - 1) % 9;
        for (int k = 0; k < 9; k++) {
            // k runs over the nine cells of the 3x3 block. Example: for cell 20, k = 4 gives (0 +
            // 1) * 9 + 0 + 1 + 1 = 11, which is row 1, column 1.
            int blockCell = (row / 3 * 3 + k / 3) * 9 + column / 3 * 3 + k % 3 + 1;
            // The cell itself is among the cells checked. It holds 0 or an earlier digit of the
            // shuffle, never the digit being tried, so it never blocks that digit.
            if (solution[row * 9 + k + 1] == digit || solution[k * 9 + column + 1] == digit
                    || solution[blockCell] == digit)
                return false;
        }
        return true;
    }
}
