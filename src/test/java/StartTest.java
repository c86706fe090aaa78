/*
 * Checks the window as it starts: its two tabs, and the auto-connect box that enables and disables
 * the port list. It also checks the lastDir setting kept in a ReflashApp.txt properties file under
 * the user's home. Because Exit ends the JVM, that check runs main in a child JVM with its own
 * user.home and then reads the file the child left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class StartTest {

    @Test
    public void windowBuildsWithItsTabs() throws Exception {
        Reflash r = Harness.start();
        JTabbedPane tabs = (JTabbedPane) Harness.get(r, "jTabbedPane1");
        assertEquals(2, tabs.getTabCount());
        assertEquals("Reflash", tabs.getTitleAt(0));
        assertEquals("Options", tabs.getTitleAt(1));
        // Only the absence of the icon failure message is checked.
        assertFalse(Harness.log(r).contains("Failed to read icons"));
    }

    @Test
    public void autoConnectTogglesThePortList() throws Throwable {
        Reflash r = Harness.start();
        JCheckBox auto = (JCheckBox) Harness.get(r, "autoConnect");
        JComboBox<?> ports = (JComboBox<?>) Harness.get(r, "serialPorts");
        // Auto-connect starts on with the list disabled, and each click flips the list.
        assertFalse(ports.isEnabled());
        SwingUtilities.invokeAndWait(auto::doClick);
        assertTrue(ports.isEnabled());
        SwingUtilities.invokeAndWait(auto::doClick);
        assertFalse(ports.isEnabled());
    }

    /** Exit (in a child JVM, as it ends with System.exit) saves lastDir; the next start reads it. */
    @Test
    public void exitSavesLastDirAndStartReadsIt() throws Exception {
        // home becomes the child's user.home, and dir the lastDir the child saves.
        File home = Harness.tempDir(), dir = Harness.tempDir();
        // The child uses the same Java and class path as this JVM, with StartTest's main as its
        // entry point; its output is discarded and its errors are shown.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "StartTest", dir.getPath())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, child.waitFor());
        Path settings;
        try (java.util.stream.Stream<Path> files = Files.walk(home.toPath())) {
            // The file is looked up anywhere under home, so the folder it sits in does not matter
            // here.
            settings = files.filter(p -> p.endsWith("ReflashApp.txt")).findFirst().get();
        }
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(settings.toFile())) {
            config.load(in);
        }
        assertEquals(dir.getAbsolutePath(), config.getProperty("lastDir"));

        // Setting user.home in this JVM lets the next window find the same file.
        System.setProperty("user.home", home.getPath());
        // File equality compares paths, and dir is the same absolute temp path that was saved.
        assertEquals(dir, Harness.get(Harness.start(), "lastDir"));
    }

    public static void main(String[] args) throws Throwable {
        Reflash r = Harness.start();
        // Runs in the child: sets lastDir directly, then Exit writes the settings and ends the
        // JVM; the parent expects exit status 0.
        Harness.set(r, "lastDir", new File(args[0]));
        Harness.call(r, "exitButtonActionPerformed", null);
    }
}
