// Stand-in for the Nokia UI API's tone player (com.nokia.mid.sound.Sound),
// which Nokia phones supply and no registry serves. It takes the tune and the
// gain as the phone would; the host has no tone device, so it stays silent.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) throw new IllegalArgumentException();
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        if (loop < 0) throw new IllegalArgumentException();
    }

    public void stop() {
    }
}
