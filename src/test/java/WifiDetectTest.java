/*
 * Checks that Read Info can use a network link while the program's connect handler is still busy.
 * A replacement file chooser holds that handler inside getSelectedFile until the test has run Read
 * Info.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JFileChooser;
import org.junit.Test;

public class WifiDetectTest {

    /** Read Info while the detect handler is still re-reading the chosen file on the server thread. */
    @Test
    public void readInfoRightAfterConnectUsesTheLink() throws Throwable {
        Reflash r = Harness.start();
        AtomicBoolean armed = new AtomicBoolean();
        CountDownLatch inHandler = new CountDownLatch(1), release = new CountDownLatch(1);
        Harness.set(r, "fileOpenChooser", new JFileChooser() {
            @Override
            public File getSelectedFile() {
                // Calls made before arming return at once, so building and setting the chooser
                // cannot block.
                if (!armed.get())
                    return null;
                // Signals the test, then holds the handler until it is released, and returns null
                // as if nothing were chosen.
                inHandler.countDown();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        });
        armed.set(true);
        NetworkTest.startWifiBootloader();
        assertTrue(inHandler.await(30, TimeUnit.SECONDS));
        try {
            String log = Harness.readInfo(r);
            assertTrue(log, log.contains("Opened port Wifi\r\nRead Info successful."));
        } finally {
            // Released in finally, so the handler thread finishes even when the assertion fails.
            release.countDown();
        }
    }
}
