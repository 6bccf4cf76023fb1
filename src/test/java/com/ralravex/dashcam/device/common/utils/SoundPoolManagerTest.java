package com.ralravex.dashcam.device.common.utils;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A sound queued on a pool that is then released (as a change of the voice language releases the
 * old pool), or one never loaded, is dropped, instead of going round the shared play queue for ever.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundPoolManagerTest {
    @Test
    public void playOnAReleasedPoolIsDropped() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        LoggerControl.getInstance().setLog(true);
        SoundPoolManager pool = new SoundPoolManager(AudioManager.STREAM_MUSIC);
        pool.load(R.raw.audio_beep);
        pool.release();
        pool.play(R.raw.audio_beep);

        for (int i = 0; i < 300 && missingEntries() == 0; i++) {
            Thread.sleep(100);
        }
        // Four of the old 500 ms retries.
        Thread.sleep(2000);
        assertEquals(1, missingEntries());
    }

    @Test
    public void playOfASoundNeverLoadedEnds() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        LoggerControl.getInstance().setLog(true);
        new SoundPoolManager(AudioManager.STREAM_RING).play(R.raw.audio_beep);

        // It waits 20 s for a load, then ends: no more retries.
        long retries;
        long end = System.currentTimeMillis() + 120_000;
        do {
            retries = missingEntries();
            Thread.sleep(2000);
        } while ((retries == 0 || missingEntries() > retries) && System.currentTimeMillis() < end);
        assertEquals(retries, missingEntries());
    }

    private static long missingEntries() {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("soundEntity is null")).count();
    }
}
