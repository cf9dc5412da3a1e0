package sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for an audio output line (see SilentMixerProvider). From its start it takes audio as
 * fast as it would play, holding at most one buffer ahead of the clock, and discards it.
 */
public class SilentLine extends SilentMixerProvider.Part implements SourceDataLine
{
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long written;
    private long startNanos;

    public void open(AudioFormat format, int bufferSize)
    {
        this.format = format;
        this.bufferSize = bufferSize;
        open = true;
    }

    public void open(AudioFormat format)
    {
    }

    public void open()
    {
    }

    public void close()
    {
        open = false;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void start()
    {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop()
    {
    }

    /**
     * Frames played since the start, by the clock, up to those written.
     */
    private long playedFrames()
    {
        long frames = (long)((System.nanoTime() - startNanos) * (double)format.getFrameRate() / 1e9);
        return Math.min(frames, written);
    }

    /**
     * Waits until the audio fits in the buffer ahead of the clock, then drops it.
     */
    public int write(byte[] b, int off, int len)
    {
        long frames = len / format.getFrameSize();
        try
        {
            while(open && (written + frames - playedFrames()) * format.getFrameSize() > bufferSize)
            {
                Thread.sleep(5);
            }
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        written += frames;
        return len;
    }

    public int available()
    {
        return 0;
    }

    public void drain()
    {
    }

    public void flush()
    {
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isActive()
    {
        return running && playedFrames() < written;
    }

    public AudioFormat getFormat()
    {
        return format;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public int getFramePosition()
    {
        return 0;
    }

    public long getLongFramePosition()
    {
        return 0;
    }

    public long getMicrosecondPosition()
    {
        return 0;
    }

    public float getLevel()
    {
        return 0;
    }

    public Line.Info getLineInfo()
    {
        return null;
    }
}
