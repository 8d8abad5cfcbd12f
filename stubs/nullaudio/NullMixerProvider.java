/*
 * Stand-in audio output for machines without a sound device. It offers Java Sound one mixer,
 * whose only line is a SourceDataLine that takes samples at the pace of real playback and
 * discards them, so that the host's MIDI player (Java Sound's synthesizer) can open a line and
 * play. Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package nullaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

    private static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException("no mixer " + info);
        }
        return MIXER;
    }
}
