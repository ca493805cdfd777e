/*
 * A stand-in for the phone's media system, silent: the two members Main calls, ahead of
 * MicroEmulator's own Manager on the classpath.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {
    // Reads a locator such as "file:///e/song.wav" through the phone's own connections
    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            return createPlayer(connection.openInputStream(), null);
        }
        finally {
            connection.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException,
        MediaException {
        return new SilentPlayer(stream, type);
    }
}
