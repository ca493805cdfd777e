/*
 * Drives the MiniPlayer MIDlet headlessly inside MicroEmulator, calling Main's commandAction and
 * itemStateChanged directly and then watching the current Displayable's title, commands and
 * fields. Before each test, start launches a fresh MIDlet with user.home pointed at a class-wide
 * temporary folder, so the emulated e/ root is a real folder the tests can fill. Screens and the
 * time field change asynchronously, so checks poll through waitUntil and shown, which fail after
 * five seconds. playTrack writes a silent WAV and reaches it through the browse, choose and play
 * commands, in that order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.*;
import javax.microedition.media.Player;
import javax.sound.sampled.*;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// MiniPlayer started as MicroEmulator does, its commands pressed; the phone's e/ is a temporary folder
public class MainTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    /**
     * The emulated e/ root; since the folder is a class rule, its files outlive each test, and
     * track.wav is simply overwritten.
     */
    File e;
    Main main;

    @Before
    public void start() throws Exception {
        // Set before Headless.main so that AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getRoot().getPath());
        e = new File(home.getRoot(), ".microemulator/filesystem/e");
        new File(e, "music").mkdirs();
        // The system class loader makes the MIDlet's Main the same class as the test's, so the
        // cast below succeeds; record stores stay in memory.
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory",
                                    "--appclassloader", "system", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before the deadline, so a condition that turns true on the last
        // poll still passes.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    Displayable current() {
        return Display.getDisplay(main).getCurrent();
    }

    Displayable shown(final String title) throws Exception {
        // The null check guards getTitle while no screen is set yet.
        waitUntil(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    void select(String entry) {
        // Marks every entry equal to the name; an absent name leaves the selection unchanged.
        for (int i = 0; i < main.fileList.size(); i++) {
            if (main.fileList.getString(i).equals(entry)) {
                main.fileList.setSelectedIndex(i, true);
            }
        }
    }

    void choose(String entry) {
        select(entry);
        main.commandAction(List.SELECT_COMMAND, main.fileList);
    }

    // Browses to /e/ and presses Eshitish on the file
    void play(String file) {
        main.commandAction(main.browseCommand, main.form);
        choose("e/");
        select(file);
        main.commandAction(main.playCommand, main.fileList);
    }

    // Plays a silent WAV of 8000 frames: one second at 8000 Hz
    void playTrack(float rate) throws Exception {
        // Mono, 8-bit signed samples, so the 8000 bytes are 8000 frames: 1,000,000 µs at 8000 Hz,
        // or about 2,666,666,666 µs at 3 Hz.
        AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
                          AudioFileFormat.Type.WAVE, new File(e, "track.wav"));
        play("track.wav");
        // Playing returns to the form, so waiting for its title marks the start.
        shown("MiniPlayer");
    }

    // The commands MicroEmulator shows on a screen
    static Vector commands(Displayable screen) throws Exception {
        // getCommands is reached by reflection with setAccessible, which the commands helper needs
        // to read a screen's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    // Main.run no longer writes the time field
    void assertTimeLoopEnded() throws Exception {
        // The first pause lets any pending update land; a "5" that then survives the second pause
        // shows nothing writes the field any more.
        Thread.sleep(100);
        main.timeField.setString("5");
        Thread.sleep(100);
        assertEquals("5", main.timeField.getString());
    }

    boolean editable() {
        return (main.timeField.getConstraints() & TextField.UNEDITABLE) == 0;
    }

    @Test
    public void startShowsTheFormWithGaugeAndTimeField() throws Exception {
        assertSame(main.form, shown("MiniPlayer"));
        Gauge gauge = (Gauge) main.form.get(0);
        assertEquals("Ovoz: ", gauge.getLabel());
        assertEquals(100, gauge.getMaxValue());
        assertEquals(50, gauge.getValue());
        assertEquals("Qo'shiq tugash vaqti: ", main.form.get(1).getLabel());
        // List equality, so the command order counts too.
        assertEquals(Arrays.asList(main.exitCommand, main.browseCommand), commands(main.form));
    }

    @Test
    public void browseListsRootsFoldersAndFiles() throws Exception {
        new File(e, "song.txt").createNewFile();
        new File(e, "gone").mkdir();
        for (int i = 0; i < 300; i++) {
            new File(e, "music/" + i).createNewFile();
        }
        main.commandAction(main.browseCommand, main.form);
        shown("Faylni tanlang");
        choose("e/");
        shown("/e/");
        // Deleted after /e/ was listed, yet choosing it still opens a screen titled with its path.
        new File(e, "gone").delete();
        choose("gone/");
        shown("/e/gone/");
        main.commandAction(main.backCommand, main.fileList);
        // A plain file is not entered; it shows an Alert holding its name.
        choose("song.txt");
        waitUntil(() -> current() instanceof Alert);
        assertEquals("song.txt", ((Alert) current()).getString());
        choose("music/");
        shown("/e/music/");
        // All 300 files are listed.
        assertEquals(300, main.fileList.size());
        main.commandAction(main.backCommand, main.fileList);
        shown("/e/");
        main.commandAction(main.backCommand, main.fileList);
        shown("Faylni tanlang");
        main.commandAction(main.backToFormCommand, main.fileList);
        shown("MiniPlayer");
    }

    @Test
    public void playShowsTheFallingRemainingTimeUntilTheTrackEnds() throws Exception {
        playTrack(8000);
        assertTrue(commands(main.form).contains(main.stopCommand));
        assertFalse(commands(main.fileList).contains(main.playCommand));
        assertFalse(editable());
        waitUntil(() -> main.timeField.getString().length() > 0);
        final long first = Long.parseLong(main.timeField.getString());
        // Remaining time is in microseconds, at most the 1,000,000 of a one-second track.
        assertTrue(first <= 1000000);
        waitUntil(() -> Long.parseLong(main.timeField.getString()) < first);
        waitUntil(() -> commands(main.fileList).contains(main.playCommand));
        assertEquals(Player.PREFETCHED, main.mediaPlayer.getState());
        assertFalse(commands(main.form).contains(main.stopCommand));
        assertTimeLoopEnded();
        // 2666 s at 3 Hz, more microseconds than an int holds; the ended track is closed
        Player ended = main.mediaPlayer;
        playTrack(3);
        assertEquals(Player.CLOSED, ended.getState());
        // 2,666,666,666 µs exceeds an int's 2,147,483,647; after about 0.67 s of playing, the
        // remaining time drops below 2,666,000,000 and so starts with 2665.
        waitUntil(() -> main.timeField.getString().startsWith("2665"));
    }

    @Test
    public void stopClosesTheTrackAndMakesTheTimeEditable() throws Exception {
        playTrack(8000);
        main.commandAction(main.stopCommand, main.form);
        assertEquals(Player.CLOSED, main.mediaPlayer.getState());
        assertTrue(editable());
        assertFalse(commands(main.form).contains(main.stopCommand));
        assertTrue(commands(main.fileList).contains(main.playCommand));
        assertTimeLoopEnded();
    }

    @Test
    public void volumeGaugeRelabelsAndSetsTheTrackLevel() throws Exception {
        playTrack(8000);
        Gauge gauge = (Gauge) main.form.get(0);
        // The caller sets the value by hand and then reports it, as the device would.
        gauge.setValue(30);
        main.itemStateChanged(gauge);
        // The base label "Ovoz: " plus " (30)", hence the two spaces.
        assertEquals("Ovoz:  (30)", gauge.getLabel());
        waitUntil(() -> main.volumeControl.getLevel() == 30);
    }

    @Test
    public void aFileThatIsNoTrackShowsTheError() throws Exception {
        // Plain text fails both the MIDI parse and the WAV parse, so realizing the track fails.
        Files.write(new File(e, "notes.wav").toPath(), "not a track".getBytes());
        play("notes.wav");
        waitUntil(() -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().contains("MediaException"));
    }

    @Test
    public void exitShowsTheExitScreenWhoseKeyEndsTheMIDlet() throws Exception {
        main.commandAction(main.exitCommand, main.form);
        waitUntil(() -> current() instanceof cExit);
        // the closing tune laM, blank, is loaded
        assertEquals(0, main.mediaPlayer.getDuration());
        ((cExit) current()).keyPressed(Canvas.KEY_NUM5);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != main);
    }
}
