/*
 * Checks AudioThread against the ShadowMicrophone recorder: the PCM handed to it must come back
 * through onAudioBuffer unchanged after exactly one AAC format change, audio_stop must end both
 * delivery and the thread, and init must fail while the microphone is busy. The test object is its
 * own callback, and its callbacks and size() are synchronized on it because delivery may come from
 * another thread while the test polls the collected bytes.
 */
package com.telvatix.xtherm.hti103.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.telvatix.xtherm.hti103.stubs.ShadowMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioThreadTest implements AudioThread.OnAudioRecordCallback {
    private final List<MediaFormat> formats = new ArrayList<>();
    private final ByteArrayOutputStream delivered = new ByteArrayOutputStream();
    private boolean buffer_before_format = false;

    private static byte[] pcm(int length) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            // A repeating byte pattern, so a lost, repeated or reordered byte changes the array
            // that assertArrayEquals compares.
            pcm[i] = (byte) (i * 7);
        }
        return pcm;
    }

    /** Records pcm until at least wanted bytes are delivered. */
    private AudioThread record(byte[] pcm, int wanted) throws InterruptedException {
        ShadowMicrophone.give(pcm);
        AudioThread thread = AudioThread.load();
        assertTrue(thread.init());
        thread.audio_start(this);
        // Polls with a 1000 ns sleep for up to 5 s; on timeout it returns anyway and the caller's
        // assertions report the shortfall.
        for (long end = System.currentTimeMillis() + 5000; size() < wanted && System.currentTimeMillis() < end; ) {
            Thread.sleep(0, 1000);
        }
        return thread;
    }

    private synchronized int size() {
        return delivered.size();
    }

    @Test
    public void recordsTheMicrophoneThroughTheEncoder() throws InterruptedException {
        byte[] pcm = pcm(5000);
        AudioThread thread = record(pcm, pcm.length);
        thread.audio_stop();
        thread.join(5000);
        // Reads under the same lock as the callbacks, so they see everything delivered before
        // audio_stop.
        synchronized (this) {
            assertEquals(1, formats.size());
            assertFalse(buffer_before_format);
            assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, formats.get(0).getString(MediaFormat.KEY_MIME));
            assertEquals(44100, formats.get(0).getInteger(MediaFormat.KEY_SAMPLE_RATE));
            assertEquals(2, formats.get(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            assertArrayEquals(pcm, delivered.toByteArray());
        }
    }

    @Test
    public void stopEndsDeliveryAndTheThread() throws InterruptedException {
        // 4 << 20 is 4194304 bytes, far more than can arrive before the stop; a wanted count of 1
        // returns as soon as the first bytes come.
        AudioThread thread = record(pcm(4 << 20), 1);
        thread.audio_stop();
        // Taken before join, so the bound below measures only what arrives after audio_stop
        // returned.
        int size = size();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Audio Thread end")));
        // Only a buffer already under way may still arrive, and the rest of the sound is left.
        assertTrue(size() <= size + 512);
        assertTrue(size() < 4 << 20);
    }

    @Test
    public void initFailsWhenTheMicrophoneIsBusy() {
        // busy is static and shared with later tests, hence the reset in finally.
        ShadowMicrophone.busy = true;
        try {
            assertFalse(AudioThread.load().init());
        } finally {
            ShadowMicrophone.busy = false;
        }
    }

    @Override
    public synchronized void onAudioChange(MediaFormat mediaFormat) {
        formats.add(mediaFormat);
    }

    @Override
    public synchronized void onAudioBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Stays true once any buffer has arrived before the first format.
        buffer_before_format |= formats.isEmpty();
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        delivered.write(bytes, 0, bytes.length);
    }
}
