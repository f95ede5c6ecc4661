package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class DTMFTones {

    private ToneGenerator tones;

    private void init() {
        tones = new ToneGenerator(AudioManager.STREAM_MUSIC, (ToneGenerator.MAX_VOLUME * 60) / 100);
    }

    /**
     * Each call creates a generator at 60% of maximum volume, releasing the previous one. Codes
     * outside 0..11 play nothing.
     */
    public void playTone(int keycode) {
        if (tones != null)
            release();
        init();
        if (keycode > -1 && keycode < 12)
            tones.startTone(keycode, 150);
    }

    private void release() {
        tones.release();
    }

}
