/*
 * Stand-in audio output (see NullMixerProvider): a SourceDataLine that plays nothing. write
 * blocks as a device would, so samples are taken at the rate of the line's format, one buffer
 * ahead of the time played, and are then discarded. framesWritten counts them.
 */
package nullaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class NullLine extends NoControls implements SourceDataLine {

    /** Frames taken by every NullLine so far. */
    public static volatile long framesWritten;

    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long frames;
    private long startNanos;

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
        open = true;
        frames = 0;
    }

    public void open(AudioFormat format) {
        open(format, 0);
    }

    public void open() {
        open(new AudioFormat(44100, 16, 2, true, false));
    }

    public int write(byte[] data, int offset, int length) {
        int frameSize = format.getFrameSize();
        frames += length / frameSize;
        framesWritten += length / frameSize;
        long ahead = bufferSize / frameSize;
        long due = startNanos + (long) ((frames - ahead) * 1e9 / format.getFrameRate());
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return length;
    }

    public void start() {
        startNanos = System.nanoTime() - (long) (frames * 1e9 / format.getFrameRate());
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * This returns at once, while a real SourceDataLine's drain blocks until the queued data has
     * played.
     */
    public void drain() {
    }

    public void flush() {
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * This always answers the full buffer, though write may still block, while a real line reports
     * only the bytes it can take without blocking.
     */
    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) frames;
    }

    public long getLongFramePosition() {
        return frames;
    }

    public long getMicrosecondPosition() {
        return (long) (frames * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    public void close() {
        open = false;
        running = false;
    }

    public boolean isOpen() {
        return open;
    }
}
