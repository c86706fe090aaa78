import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Read Info and Reflash against the bootloader stand-in on a pty. */
public class SerialTest {

    static void assertErasedInfo(String log) {
        assertTrue(log, log.contains("Read Info successful."));
        assertTrue(log.contains("Bootloader ID: 0x11\r\nHardware ID: 0x11 ("));
        assertFalse(log.contains("Hardware ID: 0x11 (unknown)"));
        assertTrue(log.contains("User Code ID: 0xFFFFFFFF (unknown)"));
        assertTrue(log.contains("SW Version: <not reported>"));
        assertTrue(log.contains("Checksum: 0x00000000"));
    }

    @Test
    public void readInfoAutoConnectsToTwoWireAndOneWireDevices() throws Throwable {
        Reflash r = Harness.start();
        // Two-wire first, then one-wire, each on its own pty. The property is set before Read Info
        // so that the port list offers the new pty.
        for (boolean oneWire : new boolean[] {false, true}) {
            String port = Harness.pty("ttyserial" + oneWire);
            Harness.bootloader(port, oneWire);
            System.setProperty("serialio.ports", port);
            String log = Harness.readInfo(r);
            assertTrue(log, log.contains("Found " + (oneWire ? "one" : "two") + "-wire device at normal speed"));
            assertTrue(log.contains("Opened port " + port));
            assertErasedInfo(log);
        }
    }

    @Test
    public void readInfoWithoutADeviceFails() throws Throwable {
        // Nothing serves the device end of this pty, so no reply ever comes.
        System.setProperty("serialio.ports", Harness.pty("ttyserialsilent"));
        String log = Harness.readInfo(Harness.start());
        assertTrue(log, log.contains("Could not open a comm port or target not bootstrapped"));
    }

    /** With the port closed, every write throws: the commands fail instead of passing. */
    @Test
    public void commandsOnAClosedPortFail() throws Throwable {
        // The comm object of a fresh window, before any port has been opened.
        ReflashComm comm = (ReflashComm) Harness.get(Harness.start(), "comm");
        assertFalse(comm.ping());
        assertFalse(comm.ReadInfo());
        assertFalse(comm.RfWritePacket(new ReflashBuffer(new byte[20], 20)));
    }

    @Test
    public void readInfoOnTheChosenPort() throws Throwable {
        String port = Harness.pty("ttyserialmanual");
        Harness.bootloader(port, true);
        System.setProperty("serialio.ports", port);
        Reflash r = Harness.start();
        JComboBox<?> ports = (JComboBox<?>) Harness.get(r, "serialPorts");
        JCheckBox auto = (JCheckBox) Harness.get(r, "autoConnect");
        SwingUtilities.invokeAndWait(() -> {
            // Auto-connect starts checked, so one click turns it off and enables the port list, as
            // StartTest expects.
            auto.doClick();
            ports.setSelectedItem(port);
        });
        String log = Harness.readInfo(r);
        assertTrue(log, log.contains("Opened port " + port + "\r\nRead Info successful."));
    }

    /** Reflash as the button does; the stand-in's checksum is the sum of the programmed bytes. */
    static String reflash(Reflash r, long checksum, byte[] code, byte[] ids) throws Throwable {
        // The code goes at word address 0x2000 and the ID block at 0x1FFF0, with the given value
        // in the SC record.
        File f = Harness.srecFile("code.s", checksum, new long[] {0x2000, 0x1FFF0}, code, ids);
        Harness.call(r, "reflashRead", f.getPath());
        // The button handler starts rfThread and returns; joining that thread waits until
        // programming and the checksum check are done.
        Harness.call(r, "reflashButtonActionPerformed", null);
        ((Thread) Harness.get(r, "rfThread")).join();
        return Harness.log(r);
    }

    @Test
    public void reflashProgramsTheFileAndVerifiesItsChecksum() throws Throwable {
        String port = Harness.pty("ttyserialflash");
        Bootloader b = Harness.bootloader(port, false);
        System.setProperty("serialio.ports", port);
        Reflash r = Harness.start();
        // The expected checksum is the 48 bytes 0x40 to 0x6F, which sum to 4200, plus the ID bytes
        // 4 + 1 + 0x53 = 88, giving 4288 = 0x10C0.
        byte[] code = Harness.bytes(0x40, 48), ids = {0, 0, 0, 4, 0, 0, 0x01, 0x53};
        String log = reflash(r, Harness.sum(code, ids), code, ids);
        assertTrue(log, log.contains("Erase complete."));
        assertTrue(log.contains("Programming 2 blocks."));
        assertTrue(log.contains("Checksum verified."));
        assertEquals(code.length + ids.length, b.flash.size());
        for (int i = 0; i < code.length; i++)
            assertEquals(code[i], (byte) b.flash.get(0x2000L + i));
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], (byte) b.flash.get(0x1FFF0L + i));

        log = Harness.readInfo(r);
        assertTrue(log, log.contains("User Code ID: 0x04 ("));
        assertTrue(log.contains("SW Version: 1.5.3"));
        assertTrue(log.contains(String.format("Checksum: 0x%08X", Harness.sum(code, ids))));

        log = reflash(r, Harness.sum(code, ids) + 1, code, ids);
        assertTrue(log, log.contains("***ERROR: Checksum reported does not match"));
    }
}
