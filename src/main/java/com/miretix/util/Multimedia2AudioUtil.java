/*
 * Wraps one static MediaRecorder and one static MediaPlayer to record microphone audio to an AMR
 * file and to play an audio file back, reporting progress through a single static listener.
 * startRecordAudio builds the output path, starts the recorder and begins a 100 ms polling chain
 * that reports loudness in decibels until stopRecordAudio releases and nulls the recorder.
 * startPlayAudio works as a play/pause toggle. A similar polling chain reports the playing state
 * until the file completes or stopPlayAudio nulls the player. The listener is read each time an
 * event fires, and some events arrive on background threads.
 */
package com.miretix.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 音频基础多媒体工具类
 */
public class Multimedia2AudioUtil {

    /**
     * 录制音频开始
     */
    public static final int STATE_RECORD_AUDIO_START = 0x1000;
    /**
     * 录制音频中
     */
    public static final int STATE_RECORD_AUDIO_ING = 0x1001;
    /**
     * 录制音频结束
     */
    public static final int STATE_RECORD_AUDIO_END = 0x1002;
    /**
     * 播放音频开始
     */
    public static final int STATE_PLAY_AUDIO_START = 0x1003;
    /**
     * 播放音频中
     */
    public static final int STATE_PLAY_AUDIO_ING = 0x1004;
    /**
     * 播放音频暂停
     */
    public static final int STATE_PLAY_AUDIO_PAUSE = 0x1005;
    /**
     * 播放音频结束
     */
    public static final int STATE_PLAY_AUDIO_END = 0x1006;
    /**
     * 播放音频失败
     */
    public static final int STATE_PLAY_AUDIO_FAIL = 0x1007;
    /**
     * 录音文件路径
     */
    private static String filePath;
    /**
     * MediaRecorder对象
     */
    private static MediaRecorder recorder;
    /**
     * MediaPlayer对象
     */
    private static MediaPlayer player;
    /**
     * OnMultimediaListener
     */
    private static OnMultimediaListener listener;

    /**
     * 获取音频时长，单位为秒
     */
    public static int getAudioLength(String path) {
        int duration = 0;
        MediaPlayer player = null;

        try {
            // A separate local player is used here, so the static playback player is not touched.
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();

            duration = player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (player != null) {
                player.release();
            }
        }

        // Rounds milliseconds to the nearest second: 2499 ms gives 2.999, cast to 2, while 2500 ms
        // gives 3.0, cast to 3.
        return (int) (duration / 1000f + 0.5f);
    }

    /**
     * 获取文件路径
     */
    public static String getFilePath() {
        return filePath;
    }

    /**
     * 设置OnMultimediaListener
     */
    public static void setOnMultimediaListener(OnMultimediaListener listener) {
        Multimedia2AudioUtil.listener = listener;
    }

    /**
     * 开始播放
     */
    public static void startPlayAudio(final String filePath) {
        // Toggle behaviour: a player that is playing is paused and PAUSE is reported. A player
        // that exists but is not playing is restarted with no callback. In both cases filePath is
        // ignored.
        if (player != null && player.isPlaying()) {
            player.pause();

            if (listener != null) {
                listener.onPlayAudioState(STATE_PLAY_AUDIO_PAUSE);
            }
            return;
        } else if (player != null && !player.isPlaying()) {
            player.start();
            return;
        }

        // Reached only when no player exists, because both branches above return, so a new file is
        // loaded each time playback starts from scratch.
        if (player == null) {
            player = new MediaPlayer();
        }

        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();

            if (listener != null) {
                listener.onPlayAudioState(STATE_PLAY_AUDIO_START);
            }

            // Polling chain: each run reports ING while playing, sleeps 100 ms and starts a new
            // thread with the same Runnable, so the listener gets about ten ING events per second
            // during playback on background threads. The chain ends once stopPlayAudio sets the
            // static player to null or a new player replaces it.
            final MediaPlayer current = player;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player != current) {
                            return;
                        }

                        if (listener != null && current.isPlaying()) {
                            listener.onPlayAudioState(STATE_PLAY_AUDIO_ING);
                        }

                        Thread.sleep(100);

                        new Thread(this).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // When the file ends, playback goes through stopPlayAudio, which releases the player,
            // reports END and thereby ends the polling chain.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayAudio();
                }
            });
        } catch (IOException e) {
            // Discards the player so the next call builds a fresh one instead of taking the resume
            // branch, then reports FAIL.
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }

            if (listener != null) {
                listener.onPlayAudioState(STATE_PLAY_AUDIO_FAIL);
            }
        }
    }

    /**
     * 开始录制
     */
    public static void startRecordAudio(final String filePath) {
        // Stores the normalized path so getFilePath can return where the recording is written.
        Multimedia2AudioUtil.filePath = buildFilePath(filePath);
        // Reuses an existing recorder; stopRecordAudio is what sets it back to null.
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        // 设置音频采集方式
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置输出文件的格式
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // 设置文件音频的编码
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 输出文件路径
        recorder.setOutputFile(Multimedia2AudioUtil.filePath);
        // A failed prepare or start is printed and no START event is sent.
        try {
            recorder.prepare();
            recorder.start();

            if (listener != null) {
                listener.onRecordAudioState(STATE_RECORD_AUDIO_START, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getMaxAmplitude gives the peak since the previous call. Values above 1
                    // become 20 * log10(amplitude), so 1000 gives 60 dB. A reading of 0 or 1 is
                    // not reported, since it would give minus infinity or 0.
                    double db = recorder.getMaxAmplitude();
                    if (db > 1) {
                        db = 20 * Math.log10(db);
                        if (listener != null) {
                            listener.onRecordAudioState(STATE_RECORD_AUDIO_ING, db);
                        }
                    }

                    Thread.sleep(100);

                    // Re-schedules itself every 100 ms. The chain ends only when something in the
                    // try throws, such as getMaxAmplitude on a recorder that stopRecordAudio has
                    // set to null, and that exception is swallowed.
                    new Thread(this).start();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 结束播放
     */
    public static void stopPlayAudio() {
        // Does nothing when no player exists, so END is reported at most once per playback.
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;

            if (listener != null) {
                listener.onPlayAudioState(STATE_PLAY_AUDIO_END);
            }
        }
    }

    /**
     * 结束录制
     */
    public static void stopRecordAudio() {
        // Nulling the recorder after release ends the amplitude polling chain and makes the next
        // startRecordAudio create a new recorder.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;

            if (listener != null) {
                listener.onRecordAudioState(STATE_RECORD_AUDIO_END, 0);
            }
        }
    }

    /**
     * 构造文件路径
     */
    private static String buildFilePath(String filePath) {
        // Precondition: filePath contains a '/'; otherwise index is -1 and substring(0, -1)
        // throws. For example, "audio/a.amr" splits into "audio" and "a.amr", the directory
        // becomes "/audio" and the result is "/audio/a.amr".
        int index = filePath.lastIndexOf("/");

        String path = filePath.substring(0, index);
        String fileName = filePath.substring(index + 1);

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // The directory is created when missing. The outcome is only printed, and the path is
        // returned either way.
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            if (file.mkdirs()) {
                System.out.println("创建录音音频文件成功");
            } else {
                System.out.println("创建录音音频文件失败");
            }
        }

        return path + "/" + fileName;
    }

    /**
     * OnMultimediaListener
     */
    public interface OnMultimediaListener {
        /**
         * 播放音频状态
         */
        void onPlayAudioState(int state);

        /**
         * 录制音频状态
         */
        void onRecordAudioState(int state, double db);
    }
}
