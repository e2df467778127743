package com.telvatix.xtherm.hti103.stubs;

import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's microphone: a Robolectric shadow of AudioRecord, registered with
 * shadows= in robolectric.properties. The recorder reads the 16-bit PCM given to give(), and
 * nothing once that is used up. While busy is set, as by another app, the recorder is left
 * uninitialized. AudioRecord's other natives are no-ops.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
    private static ByteBuffer pcm = ByteBuffer.allocate(0);
    public static volatile boolean busy = false;

    public static synchronized void give(byte[] bytes) {
        pcm = ByteBuffer.wrap(bytes);
    }

    /**
     * A tenth of a second of 16-bit samples, in whole frames as a device reports it.
     */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz / 10 * channelCount * 2;
    }

    @Implementation
    protected int native_setup(Object audiorecordThis, Object attributes, int[] sampleRate, int channelMask,
            int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource,
            long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags) {
        return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
        synchronized (ShadowMicrophone.class) {
            ByteBuffer buffer = ((ByteBuffer) jBuffer).duplicate();
            // Returns at once with whatever is left, 0 once used up, even when isBlocking is true;
            // the real AudioRecord in blocking mode waits until all of sizeInBytes is read.
            int count = Math.min(sizeInBytes, Math.min(buffer.remaining(), pcm.remaining()));
            ByteBuffer part = pcm.slice();
            part.limit(count);
            buffer.put(part);
            pcm.position(pcm.position() + count);
            return count;
        }
    }
}
