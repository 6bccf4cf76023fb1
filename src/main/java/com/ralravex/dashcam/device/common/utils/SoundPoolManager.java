/*
 * Plays short sounds through an Android SoundPool, with playback requests from every
 * SoundPoolManager instance going into one shared static ProducerConsumerModel. Callers first
 * load() each id, which is an Integer raw resource id or a String file path; load() stores a
 * SoundEntity in LOADING state in arrayMap. The pool's load-complete listener then sets that
 * entity to SUCCESS or FAILED and calls notifyAll() on it. play() only enqueues a PlayEntity; the
 * handler looks up the entity, waits for or retries its load, optionally raises the stream volume
 * to maximum, starts playback, and sleeps for the sound's duration before returning. release(),
 * unload() and the handler's play step all synchronize on the manager, so the pool cannot be
 * released between the handler's null check and its play() call.
 */
package com.ralravex.dashcam.device.common.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.MediaUtils;
import com.ralravex.dashcam.common.utils.ProducerConsumerModel;
import com.ralravex.dashcam.common.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 声音管理类
 * Description:
 * 将SoundPool 的接口封装了一层：所有播放任务在同一个队列中依次执行，
 * 一个声音播放完毕之前不会开始下一个播放任务，并支持播放时临时将音量调到最大。
 */
public class SoundPoolManager {
    /**
     * 当前音频流类型，一旦设置后，将不可更改
     */
    private final int streamType;

    /**
     * The field is static, so one queue and one handler serve every SoundPoolManager, whatever its
     * stream type; a task from a ring manager and one from a music manager go through the same
     * handler.
     */
    private static final ProducerConsumerModel<PlayEntity> commonPlayConsumer = new ProducerConsumerModel<>("MySoundPool", entity -> {
        SoundPoolManager soundPoolManager = entity.soundPoolManager;
        Object uniqueId = entity.uniqueId;
        if (soundPoolManager == null || uniqueId == null) {
            LoggerUtil.d("0614", "", "soundPoolManager=" + soundPoolManager + ",id=" + formatUniqueId(uniqueId));
            return;
        }

        // This is the per-instance tag with its stream suffix, for example SoundPoolMusic for a
        // manager built with STREAM_MUSIC.
        String tag = soundPoolManager.TAG;
        SoundEntity targetSoundEntity = soundPoolManager.arrayMap.get(uniqueId);
        if (targetSoundEntity == null) {
            LoggerUtil.w("0614", tag, "soundEntity is null,id=" + formatUniqueId(uniqueId));
            //休眠后重新放回队列（有可能还未load）
            // No entry means load() has not stored it yet, or release()/unload() removed it. A
            // released pool loads nothing more, so the task ends; else it goes back on the queue
            // after 500 ms, for up to 20 s (as long as awaitLoading waits for a load), and this
            // sleep holds up every task queued behind it.
            if (soundPoolManager.soundPool == null || ++entity.retryCount > 40) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            SoundPoolManager.commonPlayConsumer.produce(entity);
            return;
        }
        if (targetSoundEntity.status == SoundPoolManager.SoundStatus.FAILED) {
            LoggerUtil.w("0614", tag, "load failed,retry,id=" + formatUniqueId(uniqueId));
            // Starts a new load that replaces the entry in arrayMap. Playback below waits for it.
            soundPoolManager.load(uniqueId);
        } else if (targetSoundEntity.status == SoundPoolManager.SoundStatus.LOADING) {
            // wait() must be called while holding the entity's monitor. The listener takes the
            // same monitor before it writes status and calls notifyAll(), so a load that completes
            // cannot slip in between the status check in awaitLoading and the wait.
            synchronized (targetSoundEntity) {
                awaitLoading(targetSoundEntity, tag);
                // A load that failed while this task waited gets exactly one more load() here;
                // that new entity is waited for below and is not retried again.
                if (targetSoundEntity.status == SoundPoolManager.SoundStatus.FAILED) {
                    LoggerUtil.e("0614", tag, "load failed,retry again,id=" + formatUniqueId(uniqueId));
                    soundPoolManager.load(uniqueId);
                }
            }
        }

        // Re-read because load() at 55 or 69 puts a new entity. A reloaded entity is first waited
        // for as in the LOADING branch above.
        SoundEntity resultSoundEntity = soundPoolManager.arrayMap.get(uniqueId);
        if (resultSoundEntity != null && resultSoundEntity != targetSoundEntity) {
            synchronized (resultSoundEntity) {
                awaitLoading(resultSoundEntity, tag);
            }
        }
        // A null entry here means unload() or release() removed it after the lookup above. A sound
        // still in LOADING after the full wait is not stopped by this check and goes on to play().
        if (resultSoundEntity == null || resultSoundEntity.status == SoundStatus.FAILED) {
            LoggerUtil.e("0614", tag, "still failed,stop load." + "entity=" + resultSoundEntity);
            return;
        }

        //临时将音量调到最大，播放结束后恢复
        boolean temporaryIncreaseInVolume = entity.temporaryIncreaseInVolume;
        // -1 is the marker that restoreVolume reads as "volume was not raised", so a request
        // without temporaryIncreaseInVolume leaves the stream volume untouched.
        int originalVolume = -1;
        int maxVolume = -1;
        if (temporaryIncreaseInVolume) {
            AudioManager am = (AudioManager) Utils.getApp().getSystemService(Context.AUDIO_SERVICE);
            originalVolume = am.getStreamVolume(soundPoolManager.streamType);//原有的音量
            maxVolume = am.getStreamMaxVolume(soundPoolManager.streamType);//系统音量上限
            // Flag value 0 changes the level without showing the system volume UI or playing a
            // feedback sound.
            am.setStreamVolume(soundPoolManager.streamType, maxVolume, 0);
        }
        // Elapsed time is measured from here to the end of the duration sleep, so the logged time
        // covers playback plus any sleep overrun, not the load waits.
        long startTime = SystemClock.elapsedRealtime();
        // The manager lock is held only from the null check through play(), and it is dropped
        // before the duration sleep, so release() is blocked for at most one play attempt, or
        // about 100 ms on the retry path, rather than for the whole sound.
        synchronized (soundPoolManager) {//与release()互斥
            SoundPool soundPool = soundPoolManager.soundPool;
            if (soundPool == null) {//有可能已经被release掉了
                restoreVolume(soundPoolManager, originalVolume);
                return;
            }
            // SoundPool's loop argument: 0 plays once, -1 repeats until stopped, and n repeats n
            // more times. setMaxStreams(1) limits this pool to one stream at a time.
            int streamId = soundPool.play(
                    resultSoundEntity.soundId,
                    1.0f/*leftVolume*/,
                    1.0f/*rightVolume*/,
                    1/*priority*/,
                    entity.loop/*loop*/,
                    1.0f/*rate*/);

            // SoundPool returns stream id 0 when play fails. The attempt is repeated once after
            // 100 ms while the lock is still held. Either way the task then restores the volume
            // and ends without the duration sleep.
            if (streamId == 0) {
                LoggerUtil.e("0614", tag, "play error,sound=" + resultSoundEntity);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                //再次播放一次
                streamId = soundPool.play(
                        resultSoundEntity.soundId,
                        1.0f/*leftVolume*/,
                        1.0f/*rightVolume*/,
                        1/*priority*/,
                        entity.loop/*loop*/,
                        1.0f/*rate*/);
                if (streamId == 0) {
                    LoggerUtil.e("0614", tag, "play error again");
                }
                restoreVolume(soundPoolManager, originalVolume);
                return;
            }
        }
        //按音频时长休眠，播放完毕之前不会进行下一个播放任务
        try {
            // The stored duration is used as milliseconds; for example, 1500 keeps this handler
            // busy for 1.5 s before the next queued task can start.
            Thread.sleep(resultSoundEntity.duration);
        } catch (InterruptedException ignored) {
        }
        //  恢复音量
        restoreVolume(soundPoolManager, originalVolume);

        long endTime = SystemClock.elapsedRealtime();
        LoggerUtil.d("0614", tag, "play finish," + "time=" + (endTime - startTime) + ",sound=" + resultSoundEntity);

    });

    /**
     * At most two waits of 10 s each, holding the entity's monitor (the load-complete listener
     * calls notifyAll() on it). A sound still in LOADING after 20 s goes on to the play attempt.
     */
    private static void awaitLoading(SoundEntity soundEntity, String tag) {
        int count = 0;
        // Status is checked again after each wake. A notifyAll() for SUCCESS or FAILED ends the
        // loop at once, while a timeout or a spurious wakeup uses up one of the two waits.
        while (soundEntity.status == SoundPoolManager.SoundStatus.LOADING && count < 2) {
            LoggerUtil.w("0614", tag, "still loading,wait a little bit." + "sound" + "=" + soundEntity);
            count++;
            try {
                soundEntity.wait(10 * 1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * -1 means the volume was not raised, so there is nothing to restore.
     */
    private static void restoreVolume(SoundPoolManager soundPoolManager, int originalVolume) {
        if (originalVolume != -1) {
            AudioManager am = (AudioManager) Utils.getApp().getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(soundPoolManager.streamType, originalVolume, 0);//调整为之前的音量
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundStatus {
        /**
         * 正在load
         */
        byte LOADING = 0;
        /**
         * load success
         */
        byte SUCCESS = 1;
        /**
         * load failed
         */
        byte FAILED = 2;
    }


    /**
     * TAG
     * 会根据音频流类型追加后缀
     */
    private String TAG = "SoundPool";
    /**
     * 播放实际对象
     */
    private SoundPool soundPool;
    /**
     * 维护所有SoundEntity的容器对象
     * uniqueId 可能是id，可能是filePath
     */
    private final ConcurrentHashMap<Object/*uniqueId*/, SoundEntity> arrayMap = new ConcurrentHashMap<>();


    /**
     * @param streamType 音频流类型，如 AudioManager.STREAM_MUSIC、AudioManager.STREAM_RING
     */
    public SoundPoolManager(int streamType) {
        this.streamType = streamType;
        // Only the music and ring streams get a suffix; any other stream type keeps the plain
        // SoundPool tag.
        if (streamType == AudioManager.STREAM_MUSIC) {
            TAG += "Music";
        } else if (streamType == AudioManager.STREAM_RING) {
            TAG += "Ring";
        }

        SoundPool.Builder builder = new SoundPool.Builder();
        //同一时间最多播放一个音频
        builder.setMaxStreams(1);

        AudioAttributes.Builder attributes = new AudioAttributes.Builder();
        attributes.setLegacyStreamType(streamType);//这里设置音频流类型。有STREAM_MUSIC和STREAM_RING等
        builder.setAudioAttributes(attributes.build());

        //创建SoundPool对象
        soundPool = builder.build();
        // The listener receives only the sample id that soundPool.load returned. arrayMap is keyed
        // by uniqueId, so the matching entity is found by scanning every entry, and the cost grows
        // with the number of loaded sounds.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            SoundEntity soundEntity = null;
            //通过sampleId 找到soundEntity
            for (Map.Entry<Object, SoundEntity> entry : arrayMap.entrySet()) {
                SoundEntity tempSoundEntity = entry.getValue();
                if (tempSoundEntity.soundId == sampleId) {
                    soundEntity = tempSoundEntity;
                    break;
                }
            }
            if (soundEntity == null) {//有可能已经被release掉了，所以这里判空
                LoggerUtil.d("0614", TAG, "load failed,status=" + status + ",sampleId=" + sampleId);
                return;
            }

            synchronized (soundEntity) {
                long coastTime = SystemClock.elapsedRealtime() - soundEntity.systemClock;
                // SoundPool reports status 0 for a successful load; any other value is treated as
                // FAILED.
                if (status != 0) {
                    soundEntity.status = SoundStatus.FAILED;
                    LoggerUtil.e("0614", TAG, "load failed," + "status=" + status + ",sampleId=" + sampleId + ",coast time=" + coastTime + ",sound=" + soundEntity);
                } else {
                    soundEntity.status = SoundStatus.SUCCESS;
                    LoggerUtil.d("0614", TAG, "load success," + "sampleId=" + sampleId + ",coast time=" + coastTime + ",sound=" + soundEntity);
                }
                // This wakes every handler thread blocked in awaitLoading on this entity.
                soundEntity.notifyAll();
            }
        });
    }

    /**
     * 需要先加载音频资源
     *
     * @param uniqueId 可能是id，可能是filePath
     */
    public void load(Object uniqueId) {
        if (uniqueId == null) {
            return;
        }
        // A local copy is taken so that a concurrent release() setting the field to null cannot
        // cause a NullPointerException partway through this method.
        SoundPool soundPool = this.soundPool;
        if (soundPool == null) {
            return;
        }
        long startTime = SystemClock.elapsedRealtime();

        int duration;
        int soundID;
        // The key type decides the source. An Integer is loaded as a raw resource and a String as
        // a file path; any other type throws before anything is stored.
        if (uniqueId instanceof Integer) {
            int id = (int) uniqueId;
            duration = MediaUtils.getDurationById(id);
            //第三个参数priority,目前没有作用,这里设置为1.
            soundID = soundPool.load(Utils.getApp(), id, 1);//开始加载音频资源
        } else if (uniqueId instanceof String) {
            String filePath = (String) uniqueId;
            duration = MediaUtils.getDurationByPath(filePath);
            //第三个参数priority,目前没有作用,这里设置为1.
            soundID = soundPool.load(filePath, 1);//开始加载音频资源
        } else {
            throw new RuntimeException("error id=" + formatUniqueId(uniqueId));
        }
        SoundEntity soundEntity = new SoundEntity(uniqueId, soundID, duration);

        // This start stamp is subtracted in the load-complete listener to log how long the load
        // took.
        soundEntity.systemClock = SystemClock.elapsedRealtime();
        // put() replaces any earlier entry for the same id without unloading its sample. The
        // handler's reload path relies on this: it detects a retry by the map returning a
        // different entity.
        arrayMap.put(uniqueId, soundEntity);

        long endTime = SystemClock.elapsedRealtime();
        LoggerUtil.d("0614", TAG, "load,id=" + formatUniqueId(uniqueId) + ",duration=" + duration + ",soundID=" + soundID + ",coast time=" + (endTime - startTime));
    }

    /**
     * 卸载指定的声音资源，卸载失败或未加载时返回uniqueId
     */
    public synchronized Object unload(Object uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        SoundEntity soundEntity = arrayMap.get(uniqueId);
        if (soundEntity == null) {
            return uniqueId;
        }
        if (soundPool == null) {
            return null;
        }
        boolean status = soundPool.unload(soundEntity.soundId);
        if (!status) {
            LoggerUtil.e("0614", TAG, "unload failed,sound=" + soundEntity);
            return uniqueId;
        }
        // The entry is removed only after a successful unload, so a failed unload can be retried
        // with the same id.
        arrayMap.remove(uniqueId);
        return null;
    }

    /**
     * @param uniqueId 标记：可能是int(资源id)，可能是文件目录（如：WAV文件）
     */
    public void play(Object uniqueId) {
        play(uniqueId, 0);
    }

    public void play(Object uniqueId, int loop) {
        play(uniqueId, loop, false);
    }

    public void play(Object uniqueId, boolean temporaryIncreaseInVolume) {
        play(uniqueId, 0, temporaryIncreaseInVolume);
    }

    public void play(Object uniqueId, int loop, boolean temporaryIncreaseInVolume) {
        if (uniqueId == null) {
            return;
        }
        // This returns at once and does not check whether the id was ever loaded; the handler
        // later retries a missing entry every 500 ms, up to 40 times.
        commonPlayConsumer.produce(new PlayEntity(this, loop, uniqueId, temporaryIncreaseInVolume));

    }

    /**
     * This holds the same lock as the handler's play step, so it waits for a play() call in
     * progress to return.
     */
    public synchronized void release() {
        if (soundPool != null) {
            LoggerUtil.i("0614", TAG, "release");
            //释放音频资源
            soundPool.release();
            // After this, load() returns early and queued tasks stop at their soundPool null
            // checks.
            soundPool = null;
        }
        // Clearing the map makes tasks still in the queue find no entry; with the pool null, they
        // end instead of retrying.
        arrayMap.clear();
    }

    private static String formatUniqueId(Object uniqueId) {
        if (uniqueId == null) {
            return "";
        }
        String result;
        if (uniqueId instanceof Integer) {
            int rawId = (int) uniqueId;
            // getResourceEntryName throws Resources.NotFoundException for an Integer that is not a
            // resource id, so even a log call can fail for such a key.
            result = Utils.getApp().getResources().getResourceEntryName(rawId);
        } else if (uniqueId instanceof String) {
            result = (String) uniqueId;
        } else {
            result = uniqueId.toString();
        }
        return result;
    }

    /**
     * One entity is created per load() call and holds the SoundPool sample id together with the
     * duration measured at load time.
     */
    private static class SoundEntity {
        private final Object uniqueId;
        private final int soundId;
        private final int duration;
        private long systemClock;
        /**
         * volatile because the handler reads status outside the entity's monitor, both in loop
         * conditions and in the checks after awaitLoading, while the listener writes it.
         */
        @SoundStatus
        private volatile int status = SoundStatus.LOADING;

        public SoundEntity(Object uniqueId, int soundId, int duration) {
            this.uniqueId = uniqueId;
            this.soundId = soundId;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "{" +
                    "id=" + formatUniqueId(uniqueId) +
                    ",soundId=" + soundId +
                    ",duration=" + duration +
                    ",status=" + status +
                    "}";
        }
    }

    private static class PlayEntity {
        private final SoundPoolManager soundPoolManager;
        private final int loop;
        private final Object uniqueId;
        private final boolean temporaryIncreaseInVolume;
        /**
         * This is the only mutable field. The handler increments it on each requeue for a missing
         * entry and drops the task once it passes 40.
         */
        private int retryCount;

        public PlayEntity(SoundPoolManager soundPoolManager, int loop, Object uniqueId, boolean temporaryIncreaseInVolume) {
            this.soundPoolManager = soundPoolManager;
            this.loop = loop;
            this.uniqueId = uniqueId;
            this.temporaryIncreaseInVolume = temporaryIncreaseInVolume;
        }
    }

}
