import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import javax.swing.JFileChooser;
import org.junit.Test;

/** The network link: the stand-in answers the discovery broadcast and connects back. */
public class NetworkTest {

    static void startWifiBootloader() {
        // An IOException ends only this daemon thread; the test then fails on its log assertions.
        Thread t = new Thread(() -> {
            try {
                new Bootloader(17, 17).serveWifi();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void wifiDeviceConnectsRereadsTheFileAndAnswersReadInfo() throws Throwable {
        Reflash r = Harness.start();
        // 400 bytes in one run, so the re-read file is expected to need more than one packet.
        File f = Harness.srecFile("big.s", 0, new long[] {0x1000}, Harness.bytes(0, 400));
        ((JFileChooser) Harness.get(r, "fileOpenChooser")).setSelectedFile(f);
        startWifiBootloader();
        Harness.waitFor(r, "File loaded.");
        assertTrue(Harness.log(r), Harness.log(r).contains("Wifi device connected."));
        RfList packets = (RfList) Harness.get(r, "PacketList");
        assertTrue(packets.elements > 1);
        // Each packet's data, its length minus the 10 header bytes, must be at most 128 bytes.
        for (ReflashBuffer b : packets.rfList)
            assertTrue(b.len - 10 <= 128);

        String log = Harness.readInfo(r);
        assertTrue(log, log.contains("Opened port Wifi\r\nRead Info successful."));
    }
}
