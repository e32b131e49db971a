package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's text: one UTF-8 resource a language, one message a line, read into
 * Screen.messages by the line number the code uses.
 */
public final class Strings {
    /** Lines of the text resource the code reads by number. */
    public static final int LANGUAGE_NAME = 6;
    public static final int ON = 19;
    public static final int OFF = 20;
    public static final int PRESS_A_KEY = 21;
    public static final int PLACE = 23;
    public static final int TIME = 24;
    public static final int GO = 25;
    public static final int LAP = 26;
    public static final int WRONG_WAY = 27;
    public static final int FINISHED = 28;
    public static final int LOCKED = 29;
    public static final int BEST = 30;
    public static final int CAR_NAMES = 31;
    public static final int LEVEL_NAMES = 36;
    /** Language used when none was chosen or the chosen one is missing. */
    public static int defaultValue = 0;

    /**
     * Builds the resource path from the language number: language 2 gives "/lang2.txt".
     */
    public static String path(int language) {
        return "/lang" + language + ".txt";
    }

    /**
     * Reads the whole resource as UTF-8 and splits it on '\n', so a '\r' before a newline stays in
     * its line. Any failure is caught and logged, and the array then holds only the lines added
     * before it, which is none when the read itself fails.
     */
    public static String[] load(int language) {
        Vector lines = new Vector();
        try {
            InputStream in = Strings.class.getResourceAsStream(path(language));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) != -1) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            // Keeps a last line that has no newline. A trailing newline adds no empty line, and an
            // empty resource gives an empty array.
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        } catch (Exception e) {
            System.err.println("ERROR> missing text " + path(language));
        }
        String[] messages = new String[lines.size()];
        lines.copyInto(messages);
        return messages;
    }
}
