/*
 * Records stereo 16-bit PCM from the microphone at 44100 Hz on its own thread and encodes it to
 * AAC-LC at 128 kbit/s, passing each encoded buffer to a callback. The caller must first use
 * load(), then init(), which builds the AudioRecord and configures the encoder, and then
 * audio_start(). run() feeds each free encoder input buffer with one microphone read and drains
 * every ready output buffer to the callback. audio_stop() clears the callback and the volatile
 * flag; the loop then ends and run() stops and releases both the encoder and the recorder.
 */
package com.telvatix.xtherm.hti103.thread;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.telvatix.xtherm.hti103.helper.Alog;

import java.nio.ByteBuffer;

@SuppressLint("MissingPermission")
public class AudioThread extends Thread {
    private static final int TIMEOUT_US = 10000;  // 超时( * 1000) 1ms * 10 = 10ms
    private static final int SAMPLE_RATE = 44100; //Hz，每秒钟采样次数
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The platform minimum buffer for this rate and format; it sizes the AudioRecord and also caps
     * each read into an encoder input buffer.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    private AudioRecord audioRecord;
    private MediaCodec audio_mediaCodec;
    /**
     * Volatile so that a false value written by audio_stop on another thread is seen by the loop
     * in run.
     */
    private volatile boolean need_record = false;       //标记：是否正在录音
    private OnAudioRecordCallback callback;
    private AudioThread() {
    }
    public static AudioThread load() {
        return new AudioThread();
    }

    /**
     * The recorder is created first, so if the encoder cannot be configured the recorder that
     * already exists is released before returning false.
     */
    public boolean init() {
        if (!create_audiorecord()) {
            show("创建audiorecord失败");
            return false;
        }

        if (!create_mediacode()) {
            show("创建audio_mediaCodec失败");
            audioRecord.release();
            return false;
        }
        return true;
    }

    /**
     * Thread.start may be called only once per Thread object, so each AudioThread instance records
     * a single session.
     */
    public void audio_start(OnAudioRecordCallback callback) {
        this.callback = callback;
        this.need_record = true;
        start();
    }

    /**
     * Only flags the loop; the encoder and recorder are stopped and released at the end of run
     * once the current pass finishes.
     */
    public void audio_stop() {
        this.callback = null;
        this.need_record = false;
    }

    @Override
    public void run() {
        show("Audio Thread start");
        audioRecord.startRecording();
        audio_mediaCodec.start();
        long start_time = System.currentTimeMillis();
        long frameIndex = 0;
        while (need_record) {
            int input_index = audio_mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (input_index >= 0) {
                ByteBuffer inputBuffer = audio_mediaCodec.getInputBuffer(input_index);
                inputBuffer.clear();
                int readBytes = audioRecord.read(inputBuffer, BUFFER_SIZE);
                if (readBytes > 0) {
                    // Milliseconds since start_time times 1000 give microseconds, e.g. 250 ms
                    // after start gives 250000 us; before any output has been drained the stamp is
                    // 0.
                    long presentationTimeUs = frameIndex == 0 ? 0 : 1000 * (System.currentTimeMillis() - start_time);
                    audio_mediaCodec.queueInputBuffer(input_index,
                            0, readBytes, presentationTimeUs, 0);
                } else {
                    // A failed or empty read still returns the buffer to the codec with zero size,
                    // so the input index is not held.
                    audio_mediaCodec.queueInputBuffer(input_index, 0, 0, 0, 0);
                }
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                int audio_out_index = audio_mediaCodec.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_US);
                if (audio_out_index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Copied to a local so audio_stop nulling the field between the check and the
                    // call cannot cause a null call.
                    OnAudioRecordCallback callback = this.callback;
                    if (callback != null) {
                        callback.onAudioChange(audio_mediaCodec.getOutputFormat());
                        // Timestamps restart from the moment the callback received the output
                        // format.
                        start_time = System.currentTimeMillis();
                    }
                }
                // Drains every output buffer that is ready within the timeout before the next
                // microphone read.
                while (audio_out_index >= 0) {
                    ByteBuffer encodedData = audio_mediaCodec.getOutputBuffer(audio_out_index);
                    // Limits the view to the valid encoded bytes described by the buffer info.
                    encodedData.position(audioBufferInfo.offset);
                    encodedData.limit(audioBufferInfo.offset + audioBufferInfo.size);
                    OnAudioRecordCallback callback = this.callback;
                    if (callback != null) {
                        callback.onAudioBuffer(encodedData, audioBufferInfo);
                    }
                    audio_mediaCodec.releaseOutputBuffer(audio_out_index, false);
                    audio_out_index = audio_mediaCodec.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_US);
                    frameIndex++;
                }
            }
        }
        //说明录音结束了
        if (audio_mediaCodec != null) {
            // Reached only after need_record becomes false; the encoder is stopped before release,
            // then the recorder.
            audio_mediaCodec.stop();
            audio_mediaCodec.release();
            audio_mediaCodec = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        show("Audio Thread end");
    }

    private boolean create_mediacode() {
        try {
            // Two channels, matching CHANNEL_IN_STEREO used by the recorder.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio_mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio_mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        }catch (Exception e ){
            e.printStackTrace();
            return false;
        }
    }

    private boolean create_audiorecord() {
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
            // A constructed AudioRecord may still be unusable, so only the initialized state
            // counts as success.
            return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        }catch (Exception e ){
            e.printStackTrace();
            return false;
        }
    }

    private void show(String content) {
        Alog.e(content);
    }

    public interface OnAudioRecordCallback {
        void onAudioChange(MediaFormat mediaFormat);

        void onAudioBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
    }
}
