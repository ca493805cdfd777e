/*
 * A MIDlet that browses the device file system with FileConnection, plays a chosen file through a
 * media Player, and shows remaining play time and a volume gauge on one form. The form's browse
 * command calls list(), which rebuilds a List from currentPath through createFileList; choosing a
 * directory appends it to currentPath and lists again, while back trims it. The play command calls
 * player(), which builds a file URL from the list title plus the selected entry and starts a
 * thread running run(). That thread updates the time field and volume until the remaining time
 * drops below one. Exit stops playback, plays a bundled MIDI resource and shows a cExit screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Main
    extends MIDlet
    implements CommandListener,
    Runnable,
    ItemStateListener
{
    Display display;
    List fileList;
    Form form = new Form("MiniPlayer");
    /**
     * Starts empty with room for 30 digits; player() and the stop command switch its constraints
     * between uneditable and editable.
     */
    TextField timeField = new TextField("Qo'shiq tugash vaqti: ", null, 30,
                                        TextField.NUMERIC);
    Gauge volumeGauge = new Gauge("Ovoz: ", true, 100, 50);
    /**
     * Path of the directory being listed, always starting and ending with '/'; the value "/" alone
     * means the file system roots are shown.
     */
    String currentPath;
    Player mediaPlayer;
    VolumeControl volumeControl;

    Command backCommand = new Command("Orqaga", Command.BACK, 2);
    Command exitCommand = new Command("Chiqish", Command.EXIT, 2);
    Command playCommand = new Command("Eshitish", Command.EXIT, 2);
    Command stopCommand = new Command("Stop", Command.ITEM, 2);
    Command browseCommand = new Command("*Kirish*", Command.OK, 2);
    Command backToFormCommand = new Command("Orqaga", Command.BACK, 2);

    protected void startApp() {
        display.setCurrent(form);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void list() {
        fileList = createFileList(this);
        // At the root level there is no parent to return to, so the list gets a command that goes
        // back to the form instead.
        if (currentPath.length() > 1) {
            fileList.addCommand(backCommand);
        }
        else {
            fileList.setTitle("Faylni tanlang");
            fileList.addCommand(backToFormCommand);
        }
        fileList.setCommandListener(this);
        // Each call builds a fresh List, so its commands and listener are attached again every
        // time.
        fileList.addCommand(playCommand);
        display.setCurrent(fileList);
    }

    // Lists the current directory, or the file system roots at the top level
    static List createFileList(Main main) {
        Enumeration files = null;
        FileConnection fileConnection = null;
        Vector fileListTmp = new Vector();
        if (main.currentPath.length() > 1) {
            try {
                fileConnection = (FileConnection) Connector.open("file://" +
                    main.currentPath, Connector.READ);
                files = fileConnection.list();
                fileConnection.close();
            }
            catch (Exception e) {
                // On failure files stays null and an empty list is built.
                main.ignore(e);
            }
        }
        else {
            files = FileSystemRegistry.listRoots();
        }
        while (files != null && files.hasMoreElements()) {
            fileListTmp.addElement(files.nextElement());
        }

        String[] fileList = new String[fileListTmp.size()];
        fileListTmp.copyInto(fileList);
        // The list title is the current path, which player() reads back to build the media URL.
        return new List(main.currentPath, List.IMPLICIT, fileList, null);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == fileList) {
            if (c == List.SELECT_COMMAND) {
                // Directory and root entries end in '/', so those are entered rather than
                // reported.
                if (fileList.getString(fileList.getSelectedIndex()).endsWith(
                    "/")) {
                    currentPath +=
                        fileList.getString(fileList.getSelectedIndex());
                    list();
                }
                else {
                    Alert alert = new Alert(null,
                                            fileList.getString(fileList.
                        getSelectedIndex()), null, AlertType.INFO);
                    display.setCurrent(alert);
                }
            }
            if (c == backCommand) {
                // Strip the last directory component, keeping the trailing slash
                int n = currentPath.lastIndexOf('/', currentPath.length() - 2);
                currentPath = currentPath.substring(0, n + 1);
                list();
            }
            if (c == playCommand) {
                // Swapping the commands means playback can only be started again after a stop or
                // after the track ends.
                fileList.removeCommand(playCommand);
                form.addCommand(stopCommand);
                player(fileList.getString(fileList.getSelectedIndex()));
            }
        }

        if(c==stopCommand){
          try {
          mediaPlayer.stop();
          mediaPlayer.close();
          form.removeCommand(stopCommand);
          fileList.addCommand(playCommand);
          // Dropping UNEDITABLE lets the time field be edited again once playback stops.
          timeField.setConstraints(TextField.INITIAL_CAPS_SENTENCE|TextField.NON_PREDICTIVE);
        }
        catch (Exception e) {
            ignore(e);
        }

      }

        if (c == exitCommand) {
            // Exceptions are discarded here, for example when nothing has been played yet.
            try {
                mediaPlayer.stop();
                mediaPlayer.close();
            }
            catch (Exception e) {
                ignore(e);
            }
            // midi() replaces mediaPlayer with a player for the bundled resource.
            midi();
            display.setCurrent(new cExit(this)
            );
        }
        if (c == browseCommand) {
            list();
        }
        if (c == backToFormCommand) {
            display.setCurrent(form);
        }
    }

    public void player(String path) {
        try {
            // The previous player is closed before its reference is overwritten.
            if (mediaPlayer != null) {
                mediaPlayer.close();
            }
            mediaPlayer = Manager.createPlayer("file://" +
                                               fileList.getTitle() + path);
            // realize then prefetch moves the player through its states before start.
            mediaPlayer.realize();
            mediaPlayer.prefetch();
            mediaPlayer.setLoopCount(1);
            mediaPlayer.start();
            volumeControl = (VolumeControl) mediaPlayer.getControl(
                "VolumeControl");
            display.setCurrent(form);
            timeField.setConstraints(TextField.INITIAL_CAPS_SENTENCE|TextField.UNEDITABLE);
        }
        catch (Exception e) {
            ignore(e);
            display.setCurrent(
                new Alert(null, e.toString(), null, AlertType.INFO));
            // On failure the commands are restored so another file can be tried.
            form.removeCommand(stopCommand);
            fileList.addCommand(playCommand);
            return;
        }
        // The update thread starts only when playback began without an exception.
        new Thread(this).start();
    }

    // Keeps the remaining time and volume in sync with the player
    public void run() {
        while (true) {
            // Duration and media time are in microseconds, so a 180000000 duration at media time
            // 179000000 shows 1000000.
            timeField.setString(mediaPlayer.getDuration() -
                                mediaPlayer.getMediaTime() + "");
            volumeControl.setLevel(volumeGauge.getValue());
            // The value is parsed back from the field; once it falls below 1 the play command
            // returns and the thread ends.
            if (Long.parseLong(timeField.getString()) < 1) {
                form.removeCommand(stopCommand);
                fileList.addCommand(playCommand);
                break;
            }
        }
    }

    public void itemStateChanged(Item item) {
        if (item == volumeGauge) {
            // Shows the current level in the label, for example "Ovoz:  (50)".
            volumeGauge.setLabel("Ovoz:  (" +
                                 volumeGauge.getValue() + ")");
        }
    }

    public void exit() {
        notifyDestroyed();
    }

    public void ignore(Exception e) {}

    public void midi() {
        try {
            mediaPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("laM"), "audio/midi");
            mediaPlayer.realize();
            mediaPlayer.prefetch();
            mediaPlayer.setLoopCount(1);
            mediaPlayer.start();
        }
        catch (Exception e) {
            ignore(e);
        }
    }

    public Main() {
        // Starting at "/" makes the first listing show the file system roots.
        currentPath = "/";
        form.append(volumeGauge);
        form.append(timeField);
        form.addCommand(exitCommand);
        form.addCommand(browseCommand);
        form.setCommandListener(this);

        // Lets itemStateChanged update the gauge label as the user moves it.
        form.setItemStateListener(this);
        display = Display.getDisplay(this);
    }
}
