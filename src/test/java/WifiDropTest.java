/*
 * Checks that the serial link works after a network link has come and gone. A plain socket to the
 * program's TCP port makes it report a network connection, and closing the socket drops that link.
 * Read Info is then retried until it opens the pty.
 */
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import org.junit.Test;

public class WifiDropTest {

    /** After a network link has dropped, auto-connect finds the serial device and talks to it. */
    @Test
    public void serialDeviceIsUsedAfterTheLinkDrops() throws Throwable {
        Reflash r = Harness.start();
        ReflashComm comm = (ReflashComm) Harness.get(r, "comm");
        try (Socket instrument = new Socket("127.0.0.1", 24870)) {
            for (int i = 0; i < 500 && !comm.getWifiConnected(); i++)
                Thread.sleep(20);
        }
        String port = Harness.pty("ttyserial0");
        Harness.bootloader(port, false);
        System.setProperty("serialio.ports", port);
        String log = "";
        // Up to five tries, stopping once the log shows the pty opened; the log keeps the text of
        // every attempt.
        for (int i = 0; i < 5 && !log.contains("Opened port " + port); i++)
            log = Harness.readInfo(r);
        assertTrue(log, log.contains("Opened port " + port + "\r\nRead Info successful."));
    }
}
