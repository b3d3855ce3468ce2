package radio.cue.radiorecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric as Android launches it, then sends each call of
 * the calls file named by -Dcalls (one a line: channel, method, JSON arguments; "wait N" lets N
 * seconds pass) and prints every result and event.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppRunner app = AppRunner.launch(null, true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#"))
                continue;
            if (parts[0].equals("wait")) {
                app.pass((long) (Double.parseDouble(parts[1]) * 1000));
                continue;
            }
            System.out.println("call " + line.trim());
            app.call(parts[0], parts[1], AppRunner.json(parts.length > 2 ? parts[2] : null));
            app.pass(200);
        }
    }
}
