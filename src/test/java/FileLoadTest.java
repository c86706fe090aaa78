/*
 * Loads firmware files into a shared Reflash window through its private reflashRead method. It
 * then checks the packet list the window builds, the log, the file label, the Reflash button and
 * the stored checksum. Each packet is expected to start with a 10-byte header: 0x55, 0, a
 * big-endian address and a big-endian length, followed by the data. The S-record, encoded .cog and
 * Intel hex inputs are all generated by Harness from known byte runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileLoadTest {
    /**
     * RUN1 holds bytes 1 to 32 and RUN2 holds bytes 0x80 to 0x87; their unsigned sum, 528 + 1052 =
     * 1580, is the checksum written into the SC record.
     */
    static final byte[] RUN1 = Harness.bytes(1, 32), RUN2 = Harness.bytes(0x80, 8);
    /**
     * One window serves every test in the class, so each load replaces whatever an earlier test
     * loaded.
     */
    static Reflash r;
    static File srec;

    @BeforeClass
    public static void setUp() throws Exception {
        r = Harness.start();
        // RUN1 is written as two 16-byte S3 records at word addresses 0x1000 and 0x1008, and RUN2
        // as one record at 0x1FFF0.
        srec = Harness.srecFile("two-runs.s", Harness.sum(RUN1, RUN2), new long[] {0x1000, 0x1FFF0}, RUN1, RUN2);
    }

    static List<ReflashBuffer> load(File f) throws Throwable {
        // Runs on the event thread and returns only after reflashRead has returned, so the packet
        // list is complete when it is read.
        Harness.call(r, "reflashRead", f.getPath());
        return ((RfList) Harness.get(r, "PacketList")).rfList;
    }

    static void assertPacket(ReflashBuffer b, long address, byte[] data) {
        // Example: address 0x1FFF0 with 8 data bytes gives 55 00 00 01 FF F0 00 00 00 08.
        byte[] header = {0x55, 0, (byte) (address >> 24), (byte) (address >> 16), (byte) (address >> 8), (byte) address,
            (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length};
        assertArrayEquals(header, Arrays.copyOf(b.data, 10));
        // Only the bytes up to len count; anything after len in the array is ignored.
        assertArrayEquals(data, Arrays.copyOfRange(b.data, 10, b.len));
    }

    static void assertTwoRuns(List<ReflashBuffer> packets) {
        // The two RUN1 records have word addresses that follow on from each other, so they are
        // expected to arrive joined as one 32-byte packet.
        assertEquals(2, packets.size());
        assertPacket(packets.get(0), 0x1000, RUN1);
        assertPacket(packets.get(1), 0x1FFF0, RUN2);
    }

    @Test
    public void sRecordFileLoadsItsPackets() throws Throwable {
        assertTwoRuns(load(srec));
        assertTrue(Harness.log(r).contains("File loaded."));
        assertEquals(srec.getPath(), ((JLabel) Harness.get(r, "filenameLabel")).getText());
        assertTrue(((JButton) Harness.get(r, "reflashButton")).isEnabled());
        // srecChecksum is expected to hold the value from the SC record, 1580.
        assertEquals(Harness.sum(RUN1, RUN2), (long) (Long) Harness.get(r, "srecChecksum"));
    }

    @Test
    public void cogFileLoadsTheSamePackets() throws Throwable {
        byte[] plain = Files.readAllBytes(srec.toPath()), enc = new byte[plain.length];
        // Each byte is stored as the bitwise NOT of the plain byte plus its index; the leading 'S'
        // (0x53) at index 0 becomes 0xAC.
        for (int i = 0; i < plain.length; i++)
            enc[i] = (byte) ~(plain[i] + i);
        assertTwoRuns(load(Harness.write("two-runs.cog", enc)));
    }

    @Test
    public void invalidFileAfterAValidOneIsRefused() throws Throwable {
        load(srec);
        // The earlier packets must not survive: the refused file leaves an empty list and a
        // disabled Reflash button.
        assertTrue(load(Harness.write("notes.s", "not\r\nfirmware\r\n".getBytes(StandardCharsets.US_ASCII))).isEmpty());
        assertTrue(Harness.log(r).contains("This file does not appear to be valid."));
        assertFalse(((JButton) Harness.get(r, "reflashButton")).isEnabled());
    }

    @Test
    public void intelHexRecordsLoadAsWordAddressedPackets() throws Throwable {
        byte[] a = Harness.bytes(0x10, 16), b = Harness.bytes(0x20, 16), c = Harness.bytes(0x30, 16);
        String end = Harness.hex(0, 1, new byte[0]);
        List<ReflashBuffer> packets = load(Harness.write("three.hex", (Harness.hex(0x0000, 0, a) + Harness.hex(0x0010, 0, b)
            + Harness.hex(0x0020, 0, c) + end).getBytes(StandardCharsets.US_ASCII)));
        // Unlike the S-record case, three consecutive hex records are expected as three separate
        // packets.
        assertEquals(3, packets.size());
        // Hex records carry byte addresses while packets carry word addresses, so 0x0010 becomes
        // 8, 0x0020 becomes 16 and, below, 0x0200 becomes 0x100.
        assertPacket(packets.get(0), 0, a);
        assertPacket(packets.get(1), 8, b);
        assertPacket(packets.get(2), 16, c);

        packets = load(Harness.write("one.hex", (Harness.hex(0x0200, 0, a) + end).getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, packets.size());
        assertPacket(packets.get(0), 0x100, a);
    }
}
