/*
 * A stand-in for the phone's media system, silent: the player Manager hands out, and its own
 * VolumeControl. It keeps the media time by the clock.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

class SilentPlayer
    implements Player,
    VolumeControl
{
    InputStream stream;
    String type;
    int state = UNREALIZED;
    long duration = TIME_UNKNOWN;
    // The media time, as of the clock reading "since" while started
    long mediaTime;
    long since;
    int level = 100;
    boolean muted;

    SilentPlayer(InputStream stream, String type) {
        this.stream = stream;
        this.type = type;
    }

    // The media API's IllegalStateException on a closed player, or on an unrealized one
    void check(boolean realized) {
        if (state == CLOSED || realized && state == UNREALIZED) {
            throw new IllegalStateException();
        }
    }

    // Microseconds, from the JDK's MIDI parser, else from its WAV, AU and AIFF ones
    static long length(byte[] data) throws Exception {
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
        }
        catch (InvalidMidiDataException e) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            return (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
        }
    }

    public synchronized void realize() throws MediaException {
        check(false);
        if (state != UNREALIZED) {
            return;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            stream.close();
            duration = length(data.toByteArray());
        }
        catch (Exception e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            since = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        check(false);
        if (getState() == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {}

    public synchronized void close() {
        state = CLOSED;
    }

    // Never past the duration; at the end of the media the player is no longer started
    public synchronized long getMediaTime() {
        check(false);
        if (state == STARTED) {
            long now = System.currentTimeMillis();
            mediaTime = Math.min(duration, mediaTime + (now - since) * 1000);
            since = now;
            if (mediaTime == duration) {
                state = PREFETCHED;
            }
        }
        return mediaTime;
    }

    public long setMediaTime(long time) throws MediaException {
        check(true);
        throw new MediaException("not seekable");
    }

    public synchronized int getState() {
        if (state == STARTED) {
            getMediaTime();
        }
        return state;
    }

    public long getDuration() {
        check(false);
        return duration;
    }

    public String getContentType() {
        check(true);
        return type;
    }

    // Plays once whatever the count: Main asks for 1
    public void setLoopCount(int count) {
        check(false);
        if (getState() == STARTED) {
            throw new IllegalStateException();
        }
    }

    public void addPlayerListener(PlayerListener listener) {}

    public void removePlayerListener(PlayerListener listener) {}

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        check(true);
        return name.endsWith("VolumeControl") ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
