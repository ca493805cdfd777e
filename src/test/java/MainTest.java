import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MiniPlayer as MicroEmulator does and presses its commands; the phone's e/ lies in a temporary folder
public class MainTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    File e;
    Main main;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getRoot().getPath());
        e = new File(home.getRoot(), ".microemulator/filesystem/e");
        new File(e, "music").mkdirs();
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory",
                                    "--appclassloader", "system", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    Displayable current() {
        return Display.getDisplay(main).getCurrent();
    }

    Displayable shown(final String title) throws Exception {
        waitUntil(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    void choose(String entry) {
        for (int i = 0; i < main.fileList.size(); i++) {
            if (main.fileList.getString(i).equals(entry)) {
                main.fileList.setSelectedIndex(i, true);
            }
        }
        main.commandAction(List.SELECT_COMMAND, main.fileList);
    }

    @Test
    public void startShowsTheFormWithGaugeAndTimeField() throws Exception {
        assertSame(main.form, shown("MiniPlayer"));
        Gauge gauge = (Gauge) main.form.get(0);
        assertEquals("Ovoz: ", gauge.getLabel());
        assertEquals(100, gauge.getMaxValue());
        assertEquals(50, gauge.getValue());
        assertEquals("Qo'shiq tugash vaqti: ", main.form.get(1).getLabel());
    }

    @Test
    public void browseListsRootsFoldersAndFiles() throws Exception {
        new File(e, "song.txt").createNewFile();
        main.commandAction(main.browseCommand, main.form);
        shown("Faylni tanlang");
        choose("e/");
        shown("/e/");
        choose("song.txt");
        waitUntil(() -> current() instanceof Alert);
        assertEquals("song.txt", ((Alert) current()).getString());
        choose("music/");
        shown("/e/music/");
        main.commandAction(main.backCommand, main.fileList);
        shown("/e/");
        main.commandAction(main.backCommand, main.fileList);
        shown("Faylni tanlang");
        main.commandAction(main.backToFormCommand, main.fileList);
        shown("MiniPlayer");
    }

    @Test
    public void exitShowsTheExitScreenWhoseKeyEndsTheMIDlet() throws Exception {
        main.commandAction(main.exitCommand, main.form);
        waitUntil(() -> current() instanceof cExit);
        ((cExit) current()).keyPressed(Canvas.KEY_NUM5);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != main);
    }
}
