import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Drives a real Reflash window, its private members reached by reflection, and stand-ins on ptys. */
class Harness {
    /**
     * One directory for the whole JVM, so files written under the same name overwrite each other
     * across tests.
     */
    static final File DIR = tempDir();

    static File tempDir() {
        try {
            return Files.createTempDirectory("reflash").toFile();
        } catch (IOException ex) {
            // Wrapped in an unchecked exception so the static field initializer can call this
            // method.
            throw new RuntimeException(ex);
        }
    }

    static Reflash start() throws Exception {
        // A one-element array, since the lambda cannot assign to a local variable.
        Reflash[] r = new Reflash[1];
        SwingUtilities.invokeAndWait(() -> r[0] = new Reflash());
        return r[0];
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException for a missing name.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a private method of Reflash on the event thread, as the program does. */
    static Object call(Reflash r, String name, Object arg) throws Throwable {
        // The parameter type comes from the argument. A String selects a String method such as
        // reflashRead; anything else, null included, selects an ActionEvent handler, which then
        // receives null.
        Class<?> type = arg instanceof String ? String.class : java.awt.event.ActionEvent.class;
        Method m = Reflash.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = m.invoke(r, arg);
                } catch (ReflectiveOperationException ex) {
                    // The handler's own exception is the cause of the InvocationTargetException
                    // thrown by invoke; it is wrapped unchecked so it can leave the Runnable.
                    throw new RuntimeException(ex.getCause());
                }
            });
        } catch (InvocationTargetException ex) {
            // invokeAndWait wraps that RuntimeException in its own InvocationTargetException, so
            // two getCause calls reach the handler's exception and rethrow it unchanged.
            throw ex.getCause().getCause();
        }
        return result[0];
    }

    static String log(Reflash r) throws Exception {
        // The log accumulates, so callers see the text of every earlier action on the same window.
        return ((JTextArea) get(r, "textWindow")).getText();
    }

    static String readInfo(Reflash r) throws Throwable {
        call(r, "readInfoButtonActionPerformed", null);
        return log(r);
    }

    static void waitFor(Reflash r, String text) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, and returns quietly on timeout; callers
        // assert on the log afterwards.
        for (int i = 0; i < 200 && !log(r).contains(text); i++)
            Thread.sleep(50);
    }

    /** S-record line of type t, with byte count and checksum around address and data. */
    static String srec(String t, int addrLen, long address, byte[] data) {
        StringBuilder s = new StringBuilder(t);
        // The count covers the address, the data and the checksum byte itself, and the sum starts
        // with the count.
        int count = addrLen + data.length + 1, sum = count;
        s.append(String.format("%02X", count));
        for (int i = addrLen - 1; i >= 0; i--) {
            int b = (int) (address >> (8 * i)) & 0xff;
            sum += b;
            s.append(String.format("%02X", b));
        }
        for (byte b : data) {
            sum += b & 0xff;
            s.append(String.format("%02X", b));
        }
        // The checksum is the ones' complement of the low byte. An S0 record with a 2-byte zero
        // address has count 3 and checksum 0xFC, giving S0030000FC.
        return s.append(String.format("%02X\r\n", ~sum & 0xff)).toString();
    }

    /** Intel hex record */
    static String hex(int address, int type, byte[] data) {
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        // Signed data bytes and the unmasked address still give the right low 8 bits: address
        // equals its high byte times 256 plus its low byte, and only the low byte is used.
        int sum = data.length + (address >> 8) + address + type;
        for (byte b : data) {
            sum += b;
            s.append(String.format("%02X", b));
        }
        // The checksum is the two's complement of the low byte. The end record hex(0, 1, empty)
        // sums to 1 and gives :00000001FF.
        return s.append(String.format("%02X\r\n", -sum & 0xff)).toString();
    }

    static byte[] bytes(int first, int count) {
        byte[] b = new byte[count];
        // The cast wraps past 0xFF, so bytes(0, 400) runs 0 to 255 and then starts again.
        for (int i = 0; i < count; i++)
            b[i] = (byte) (first + i);
        return b;
    }

    static long sum(byte[]... blocks) {
        long s = 0;
        for (byte[] block : blocks)
            for (byte b : block)
                s += b & 0xff;
        return s;
    }

    /** An S-record file: header, each block as 16-byte S3 records from its word address, SC, S7. */
    static File srecFile(String name, long checksum, long[] addresses, byte[]... blocks) throws IOException {
        StringBuilder s = new StringBuilder(srec("S0", 2, 0, new byte[0]));
        // addresses needs one entry per block. Each 16-byte record covers 8 words, so its address
        // advances by off / 2, and the last record of a block may be shorter.
        for (int b = 0; b < blocks.length; b++)
            for (int off = 0; off < blocks[b].length; off += 16)
                s.append(srec("S3", 4, addresses[b] + off / 2,
                    java.util.Arrays.copyOfRange(blocks[b], off, Math.min(off + 16, blocks[b].length))));
        // The SC line is written by hand: the checksum as eight hex digits, with no count and no
        // check byte.
        s.append(String.format("SC%08X\r\n", checksum)).append(srec("S7", 4, 0, new byte[0]));
        return write(name, s.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static File write(String name, byte[] content) throws IOException {
        File f = new File(DIR, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    /** A pty pair from socat; returns the program's end, whose name contains "serial". */
    static String pty(String name) throws Exception {
        File link = new File(DIR, name), dev = new File(DIR, name + ".dev");
        // socat links two raw ptys without echo; the symlinks name and name.dev are the two ends.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + dev)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The shutdown hook ends socat when the test JVM exits, so each pair lasts for the whole
        // run.
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits up to 100 times at 50 ms for both links, and returns the path even if they never
        // appeared.
        for (int i = 0; i < 100 && !(link.exists() && dev.exists()); i++)
            Thread.sleep(50);
        return link.getPath();
    }

    /** A bootloader stand-in serving the device end of the pty in a background thread. */
    static Bootloader bootloader(String port, boolean oneWire) {
        Bootloader b = new Bootloader(17, 17);
        Thread t = new Thread(() -> {
            try {
                b.serveDevice(port + ".dev", oneWire);
            } catch (IOException ex) {
                // link closed
            }
        });
        t.setDaemon(true);
        t.start();
        return b;
    }
}
