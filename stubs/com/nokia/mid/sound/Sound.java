/*
 * Stand-in for the Nokia UI API's tone player, which no package registry serves. It plays no
 * audio: it keeps its state and tells its listener of each change. A play ends at once, since
 * there is nothing to hear.
 */
package com.nokia.mid.sound;

public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
        setState(SOUND_STOPPED);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int s) {
        state = s;
        if (listener != null) {
            listener.soundStateChanged(this, s);
        }
    }
}
