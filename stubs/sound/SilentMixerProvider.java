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
        return MIXER;
    }

    /**
     * What the mixer and its line have alike: no controls and no listeners.
     */
    abstract static class Part implements Line
    {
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
            return null;
        }

        public void addLineListener(LineListener listener)
        {
        }

        public void removeLineListener(LineListener listener)
        {
        }
    }

    /**
     * The one mixer: it offers SourceDataLines only.
     */
    static class Output extends Part implements Mixer
    {
        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return null;
        }

        public Line.Info[] getTargetLineInfo()
        {
            return null;
        }

        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return null;
        }

        public Line.Info[] getTargetLineInfo(Line.Info info)
        {
            return null;
        }

        public boolean isLineSupported(Line.Info info)
        {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info)
        {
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
            return null;
        }

        public Line[] getTargetLines()
        {
            return null;
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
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
            return null;
        }

        public void open()
        {
        }

        public void close()
        {
        }

        public boolean isOpen()
        {
            return false;
        }
    }
}
