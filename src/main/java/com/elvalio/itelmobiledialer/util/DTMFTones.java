package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class DTMFTones {

    private ToneGenerator tones;

    private void init() {
        tones = new ToneGenerator(AudioManager.STREAM_MUSIC, (ToneGenerator.MAX_VOLUME * 60) / 100);
    }

    /**
     * Each call creates a generator at 60% of maximum volume and releases it afterwards. Codes
     * outside 0..11 play nothing.
     */
    public void playTone(int keycode) {
        init();
        if (keycode > -1 && keycode < 12)
            tones.startTone(keycode, 150);
        release();
    }

    private void release() {
        tones.release();
    }

}
