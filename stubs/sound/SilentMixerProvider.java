package sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines with no audio output. Registered in
 * META-INF/services, it offers one mixer whose SourceDataLine (SilentLine) takes the audio at the
 * rate it would play and discards it, so MicroEmulator's MIDI player can open its synthesizer and
 * play. It is offered as a mixer of one line, which Java takes only when no mixing mixer of a real
 * device offers the line.
 */
public class SilentMixerProvider extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info("Silent output", "stubs", "Discards the audio it is given", "1.0") { };
    private static final Mixer MIXER = new Output();

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if(info != INFO)
        {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return MIXER;
    }

    /**
     * The one mixer: it offers SourceDataLines only.
     */
    static class Output implements Mixer
    {
        private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info)
        {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info)
        {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info)
        {
            if(!isLineSupported(info))
            {
                throw new IllegalArgumentException("only a SourceDataLine is offered");
            }
            return new SilentLine();
        }

        /**
         * One line, so Java takes it as a non-mixing mixer: it looks at every mixing mixer, a
         * real device's, first.
         */
        public int getMaxLines(Line.Info info)
        {
            return isLineSupported(info) ? 1 : 0;
        }

        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines)
        {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
        {
            return false;
        }

        public Line.Info getLineInfo()
        {
            return new Line.Info(Mixer.class);
        }

        public void open()
        {
        }

        public void close()
        {
        }

        public boolean isOpen()
        {
            return true;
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
        }

        public void removeLineListener(LineListener listener)
        {
        }
    }
}
