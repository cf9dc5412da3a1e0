package sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for an audio output line (see SilentMixerProvider). It accepts audio as fast as it
 * would play, holding at most one buffer ahead of the clock, and discards it; its position is the
 * number of frames played so far.
 */
public class SilentLine implements SourceDataLine
{
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long written;
    private long played;
    private long startNanos;
    private final java.util.List<LineListener> listeners = new java.util.ArrayList<LineListener>();

    public void open(AudioFormat format, int bufferSize)
    {
        this.format = format;
        int frame = Math.max(1, format.getFrameSize());
        // A quarter of a second unless a size is given.
        this.bufferSize = bufferSize > 0 ? bufferSize / frame * frame : (int)(format.getFrameRate() / 4) * frame;
        open = true;
        event(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat format)
    {
        open(format, 0);
    }

    public void open()
    {
        throw new IllegalStateException("a format is needed");
    }

    public void close()
    {
        stop();
        open = false;
        event(LineEvent.Type.CLOSE);
    }

    public boolean isOpen()
    {
        return open;
    }

    public synchronized void start()
    {
        if(!running)
        {
            running = true;
            startNanos = System.nanoTime() - (long)(played * 1e9 / format.getFrameRate());
            event(LineEvent.Type.START);
        }
    }

    public synchronized void stop()
    {
        if(running)
        {
            played = playedFrames();
            running = false;
            event(LineEvent.Type.STOP);
        }
    }

    private synchronized long playedFrames()
    {
        if(!running)
        {
            return played;
        }
        long frames = (long)((System.nanoTime() - startNanos) * (double)format.getFrameRate() / 1e9);
        return Math.min(frames, written);
    }

    /**
     * Blocks until the audio fits in the buffer ahead of the clock, then drops it.
     */
    public int write(byte[] b, int off, int len)
    {
        int frame = Math.max(1, format.getFrameSize());
        long frames = len / frame;
        long bufferFrames = bufferSize / frame;
        try
        {
            while(open && running && written + frames - playedFrames() > bufferFrames)
            {
                Thread.sleep(5);
            }
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        synchronized(this)
        {
            written += frames;
        }
        return (int)(frames * frame);
    }

    public int available()
    {
        int frame = Math.max(1, format.getFrameSize());
        return (int)Math.max(0, bufferSize - (written - playedFrames()) * frame);
    }

    public void drain()
    {
        while(open && running && playedFrames() < written)
        {
            try
            {
                Thread.sleep(5);
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    public synchronized void flush()
    {
        written = playedFrames();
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
        return (int)playedFrames();
    }

    public long getLongFramePosition()
    {
        return playedFrames();
    }

    public long getMicrosecondPosition()
    {
        return (long)(playedFrames() * 1e6 / format.getFrameRate());
    }

    public float getLevel()
    {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }

    public javax.sound.sampled.Line.Info getLineInfo()
    {
        return new DataLine.Info(SourceDataLine.class, format);
    }

    public Control[] getControls()
    {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control)
    {
        return false;
    }

    public Control getControl(Control.Type control)
    {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener)
    {
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener)
    {
        listeners.remove(listener);
    }

    private void event(LineEvent.Type type)
    {
        LineEvent e = new LineEvent(this, type, getLongFramePosition());
        for(LineListener l : new java.util.ArrayList<LineListener>(listeners))
        {
            l.update(e);
        }
    }
}
