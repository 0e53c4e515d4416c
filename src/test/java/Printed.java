import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/**
 * Waits until what a test captured from System.out or System.err matches a pattern.
 */
class Printed {

    /**
     * Polls every 20 ms for up to 5 s and returns false on timeout instead of throwing.
     */
    static boolean waitFor(ByteArrayOutputStream out, String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 5000;
        // find lets the pattern match anywhere in everything captured so far.
        while (!pattern.matcher(out.toString()).find()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
