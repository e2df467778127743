/*
 * Runs SplitThread and AudioThread end to end under Robolectric on recorded data named by system
 * properties. It first saves the unit and alarm settings, because the split thread reads them
 * through ShareHelper, then pushes one frame until the callback has asked for pick ranges, writing
 * the image to frame.png and printing the freeze, alarm and feature callbacks. It then hands the
 * PCM file to ShadowMicrophone, records through AudioThread, counts the encoded bytes until the
 * count stops growing, and stops and joins each thread in turn.
 */
package com.telvatix.xtherm.hti103;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.telvatix.xtherm.hti103.bean.UVCPoint;
import com.telvatix.xtherm.hti103.bean.UVCRange;
import com.telvatix.xtherm.hti103.helper.ShareHelper;
import com.telvatix.xtherm.hti103.stubs.ShadowMicrophone;
import com.telvatix.xtherm.hti103.thread.AudioThread;
import com.telvatix.xtherm.hti103.thread.SplitThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs both threads on a frame file and a PCM file:
 * mvn -q test -Dtest=Example -Dframe=FILE -Dwidth=W -Dheight=H -Dpcm=FILE -Dout=DIR
 * [-Dunit=Fahrenheit] [-Dalarm_max=C] [-Dalarm_min=C]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The alarm settings are saved under this range and on_usbdevice_temprange reports it, so the
     * command-line thresholds are the ones that apply to the frame.
     */
    private static final Config.TempRange RANGE = Config.TempRange.Normal;

    private static UVCRange range(Config.PatternType type, float x1, float y1, float x2, float y2) {
        UVCRange range = new UVCRange();
        range.patternType = type;
        range.touch_down = new UVCPoint(x1, y1);
        range.touch_up = new UVCPoint(x2, y2);
        return range;
    }

    @Test
    public void run() throws Exception {
        ShareHelper.init(RuntimeEnvironment.getApplication());
        if (System.getProperty("unit") != null) {
            // valueOf needs the exact constant name, Celsius or Fahrenheit; anything else throws
            // IllegalArgumentException.
            ShareHelper.setTempunit(Config.Tempunit.valueOf(System.getProperty("unit")));
        }
        if (System.getProperty("alarm_max") != null) {
            ShareHelper.setAlarmMaxEnable(RANGE, true);
            // The threshold is taken in Celsius whatever unit was chosen.
            ShareHelper.setAlarmMaxValue(RANGE, Float.parseFloat(System.getProperty("alarm_max")));
        }
        if (System.getProperty("alarm_min") != null) {
            ShareHelper.setAlarmMinEnable(RANGE, true);
            ShareHelper.setAlarmMinValue(RANGE, Float.parseFloat(System.getProperty("alarm_min")));
        }
        File out = new File(System.getProperty("out"));
        out.mkdirs();

        // Counted down on the first on_pick_ranges call, which the push loop below takes as the
        // sign that a frame has been handled.
        CountDownLatch handled = new CountDownLatch(1);
        SplitThread split = SplitThread.load();
        split.split(new SplitThread.OnFrameSplitCallback() {
            @Override
            public Config.TempRange on_usbdevice_temprange() {
                return RANGE;
            }

            @Override
            public void on_usbdevice_image(Bitmap bitmap) {
                // Every handled frame overwrites the same frame.png, so only the last image is
                // kept.
                File png = new File(out, "frame.png");
                try (FileOutputStream stream = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                System.out.println("image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
            }

            @Override
            public void on_freeze(boolean freeze) {
                System.out.println("freeze " + freeze);
            }

            @Override
            public void on_usbdevice_alarm(Config.AlarmType type, boolean result) {
                System.out.println("alarm " + type + " " + result);
            }

            @Override
            public List<UVCRange> on_pick_ranges() {
                handled.countDown();
                // Fractions of the image: a point a quarter in from the top left, a line across
                // the middle row from 10% to 90% of the width, and a rectangle in the lower right.
                return Arrays.asList(range(Config.PatternType.POINT, 0.25f, 0.25f, 0.25f, 0.25f),
                        range(Config.PatternType.LINE, 0.1f, 0.5f, 0.9f, 0.5f),
                        range(Config.PatternType.RECT, 0.6f, 0.6f, 0.9f, 0.9f));
            }

            @Override
            public void on_pick_features(List<UVCPoint> points) {
                for (UVCPoint point : points) {
                    System.out.println("feature " + point.type + " x=" + point.x + " y=" + point.y
                            + " temp=" + point.temp + " " + point.tempunit + " illegal=" + point.illegal);
                }
            }
        });
        byte[] frame = Files.readAllBytes(Paths.get(System.getProperty("frame")));
        // The push repeats every 100 ms until the latch opens, so a push made before the thread is
        // ready to take a frame does not stall the run.
        do {
            // Integer.getInteger returns null when -Dwidth or -Dheight is not set; a view size of
            // 0 x 0 keeps the image at the grid's 96 pixels wide, as SplitThreadTest shows.
            split.push_frame(Integer.getInteger("width"), Integer.getInteger("height"), frame, 0, 0);
        } while (!handled.await(100, TimeUnit.MILLISECONDS));
        // stop_split ends the thread, as SplitThreadTest.stopEndsTheThread checks, so the join
        // below returns.
        split.stop_split();
        split.join();

        // Set before recording starts; it replaces any earlier buffer, so reads begin at the
        // file's first byte.
        ShadowMicrophone.give(Files.readAllBytes(Paths.get(System.getProperty("pcm"))));
        AudioThread audio = AudioThread.load();
        // init returns false when the recorder cannot be set up, for example while
        // ShadowMicrophone.busy is set.
        if (!audio.init()) {
            throw new IllegalStateException("AudioThread.init failed");
        }
        AtomicLong count = new AtomicLong();
        audio.audio_start(new AudioThread.OnAudioRecordCallback() {
            @Override
            public void onAudioChange(MediaFormat mediaFormat) {
                System.out.println("audio format " + mediaFormat);
            }

            @Override
            public void onAudioBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                // Only the byte count is kept, not the encoded content.
                count.addAndGet(byteBuffer.remaining());
            }
        });
        // The sound is used up once nothing more arrives.
        long last = -1;
        // The count == 0 test keeps waiting until the first buffer, so if no buffer ever arrives
        // the loop never ends; after that it ends once a 200 ms sleep adds nothing.
        while (count.get() == 0 || count.get() != last) {
            last = count.get();
            Thread.sleep(200);
        }
        // audio_stop before join, as with the split thread; AudioThreadTest checks that the thread
        // then ends.
        audio.audio_stop();
        audio.join();
        System.out.println("audio bytes " + count.get());
    }
}
