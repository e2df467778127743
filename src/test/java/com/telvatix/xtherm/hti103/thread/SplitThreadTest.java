/*
 * Drives SplitThread with built frames and checks what it calls back. The test is its own
 * callback: on_freeze feeds a queue that push waits on, so each push blocks until that frame is
 * handled, and the features, alarms, last image and picked ranges sit in fields the assertions
 * read afterwards. A frame holds WIDTH x HEIGHT two-byte pairs: the freeze byte before row 28, a
 * 96 x 96 grid of 16-bit little-endian temperature cells from row 28, and a 96 x 96 UYVY image in
 * the last 96 x 96 x 2 bytes. @Before gives each test a fresh thread and @After stops it.
 */
package com.telvatix.xtherm.hti103.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telvatix.xtherm.hti103.Config;
import com.telvatix.xtherm.hti103.bean.UVCPoint;
import com.telvatix.xtherm.hti103.bean.UVCRange;
import com.telvatix.xtherm.hti103.helper.ShareHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplitThreadTest implements SplitThread.OnFrameSplitCallback {
    /**
     * 28 rows before the grid, 96 grid rows and 96 image rows: 28 + 96 + 96 = 220.
     */
    private static final int WIDTH = 96, HEIGHT = 220;

    /**
     * Queues hand callback values to the test thread; alarms, image and ranges are read only after
     * push has taken that frame's on_freeze.
     */
    private final BlockingQueue<Boolean> freezes = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<UVCPoint>> features = new LinkedBlockingQueue<>();
    private final Map<Config.AlarmType, Boolean> alarms = new EnumMap<>(Config.AlarmType.class);
    private final List<UVCRange> ranges = new ArrayList<>();
    /**
     * Returned by on_usbdevice_temprange; tests change it between pushes to choose whose alarm
     * settings and bounds apply.
     */
    private Config.TempRange temp_range = Config.TempRange.Normal;
    private Bitmap image;
    private SplitThread thread;

    @Before
    public void start() {
        ShareHelper.init(RuntimeEnvironment.getApplication());
        thread = SplitThread.load();
        thread.split(this);
    }

    /** A new thread, whose first frame sends its features. */
    private void restart() throws InterruptedException {
        stop();
        start();
    }

    @After
    public void stop() throws InterruptedException {
        thread.stop_split();
        thread.join(5000);
    }

    /** 12.5 C everywhere, a grey image, the freeze flag clear. */
    private static byte[] frame() {
        // Bytes outside the grid and the image stay 0, so the freeze byte is clear.
        byte[] frame = new byte[WIDTH * HEIGHT * 2];
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                cell(frame, x, y, 12.5f);
            }
        }
        // Every U, Y and V byte at 128 decodes to mid grey.
        for (int i = frame.length - 96 * 96 * 2; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    private static void cell(byte[] frame, int x, int y, float celsius) {
        // (C + 50) x 64, so 12.5 C is 4000, 60 C is 7040 and -10 C is 2560; one step is 1/64 =
        // 0.015625 C, and 16 bits cover -50 C to about 974 C.
        int value = Math.round((celsius + 50) * 64);
        // Grid row y is frame row 28 + y, and the low byte comes first.
        int offset = (28 + y) * WIDTH * 2 + x * 2;
        frame[offset] = (byte) value;
        frame[offset + 1] = (byte) (value >> 8);
    }

    /** Fills image columns from..to-1 with one UYVY colour. */
    private static void colour(byte[] frame, int from, int to, int u, int y, int v) {
        int start = frame.length - 96 * 96 * 2;
        for (int row = 0; row < 96; row++) {
            // Steps two pixels at a time because one four-byte UYVY group covers two pixels, so
            // from and to must be even.
            for (int x = from; x < to; x += 2) {
                int o = start + (row * 96 + x) * 2;
                frame[o] = (byte) u;
                frame[o + 1] = (byte) y;
                frame[o + 2] = (byte) v;
                frame[o + 3] = (byte) y;
            }
        }
    }

    /** Hot spot 60 C at (10,20), centre 30 C, 40 C at (95,24), cold spot -10 C at (95,95). */
    private static byte[] spots() {
        byte[] frame = frame();
        cell(frame, 10, 20, 60);
        // (48, 48) is the cell that 0.5 maps to through convertPointSize, so CENTER and a point
        // pick at 0.5 read 30 C here.
        cell(frame, 48, 48, 30);
        cell(frame, 95, 24, 40);
        // The last cell, which a fraction of 1 is clamped to.
        cell(frame, 95, 95, -10);
        return frame;
    }

    /** push_frame only wakes a thread that waits for a frame. */
    private void awaitWaiting() throws InterruptedException {
        // Gives up after about 10 s; push still sends the frame, and its 10 s poll fails the test
        // if the frame goes unhandled.
        for (int i = 0; i < 10000 && thread.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(1);
        }
    }

    /** Pushes once the thread waits, and returns the frame's on_freeze. */
    private boolean push(byte[] frame, int view_width, int view_height) throws InterruptedException {
        awaitWaiting();
        thread.push_frame(WIDTH, HEIGHT, frame, view_width, view_height);
        // push takes on_freeze as proof that its frame was handled, so null after 10 s fails here.
        Boolean freeze = freezes.poll(10, TimeUnit.SECONDS);
        assertNotNull(freeze);
        return freeze;
    }

    private List<UVCPoint> pushForFeatures(byte[] frame) throws InterruptedException {
        push(frame, 0, 0);
        // Null after 10 s if no features came; the lookups that follow then throw
        // NullPointerException.
        return features.poll(10, TimeUnit.SECONDS);
    }

    private static UVCPoint find(List<UVCPoint> points, Config.FeatureType type) {
        for (UVCPoint point : points) {
            if (point.type == type) return point;
        }
        // Throws rather than returning null, so a missing feature fails with its type in the
        // message.
        throw new AssertionError("no " + type);
    }

    private static void assertPoint(UVCPoint point, float x, float y, float temp) {
        assertEquals(x, point.x, 1e-4);
        assertEquals(y, point.y, 1e-4);
        assertEquals(temp, point.temp, 1e-3);
    }

    private void pick(Config.PatternType type, float x1, float y1, float x2, float y2) {
        UVCRange range = new UVCRange();
        range.patternType = type;
        range.touch_down = new UVCPoint(x1, y1);
        range.touch_up = new UVCPoint(x2, y2);
        ranges.add(range);
    }

    @Test
    public void gridGivesMaxMinAndCenter() throws InterruptedException {
        List<UVCPoint> points = pushForFeatures(spots());
        assertEquals(3, points.size());
        // Positions are the cell index plus one over 96: the hot cell (10, 20) gives 11/96 and
        // 21/96 and the cold cell (95, 95) gives 1 and 1, while CENTER sits at exactly 0.5.
        assertPoint(find(points, Config.FeatureType.MAX), 11 / 96f, 21 / 96f, 60);
        assertPoint(find(points, Config.FeatureType.MIN), 1, 1, -10);
        assertPoint(find(points, Config.FeatureType.CENTER), 0.5f, 0.5f, 30);
    }

    @Test
    public void picksReadPointLineAndRectIncludingTheEdge() throws InterruptedException {
        // A POINT reads its touch_up: down at 0.1 and up at 0.5 give the 0.5 cell at 30 C.
        pick(Config.PatternType.POINT, 0.1f, 0.1f, 0.5f, 0.5f);
        // Runs along grid row 24 (0.25 x 96) from the first column to the last, through (95, 24)
        // at 40 C; among the equal 12.5 C cells PICK_MIN takes the first, column 0, reported as
        // 1/96.
        pick(Config.PatternType.LINE, 0, 0.25f, 1, 0.25f);
        // Corners from lower right to upper left still cover cells 48 to 95 with the edge: max 30
        // C at (48, 48), min -10 C at (95, 95), while (95, 24) lies outside.
        pick(Config.PatternType.RECT, 1, 1, 0.5f, 0.5f);
        List<UVCPoint> points = pushForFeatures(spots());
        // Three whole-grid features come first, then the picks in list order: one for the point
        // and a max and min each for the line and the rectangle, 3 + 1 + 2 + 2 = 8.
        assertEquals(8, points.size());
        assertPoint(points.get(3), 0.5f, 0.5f, 30);
        assertEquals(Config.FeatureType.PICK_POI, points.get(3).type);
        assertPoint(points.get(4), 1, 25 / 96f, 40);
        assertEquals(Config.FeatureType.PICK_MAX, points.get(4).type);
        assertPoint(points.get(5), 1 / 96f, 25 / 96f, 12.5f);
        assertEquals(Config.FeatureType.PICK_MIN, points.get(5).type);
        assertPoint(points.get(6), 49 / 96f, 49 / 96f, 30);
        assertPoint(points.get(7), 1, 1, -10);
    }

    @Test
    public void alarmsFollowTheSavedSettings() throws InterruptedException {
        ShareHelper.setAlarmMaxEnable(Config.TempRange.Normal, true);
        // 50 C against the 60 C hot spot; the disabled min alarm must still be reported, as false.
        ShareHelper.setAlarmMaxValue(Config.TempRange.Normal, 50);
        push(spots(), 0, 0);
        assertTrue(alarms.get(Config.AlarmType.ALARM_MAX));
        assertFalse(alarms.get(Config.AlarmType.ALARM_MIN));
    }

    @Test
    public void alarmThresholdsUnsetValuesAndRanges() throws InterruptedException {
        // Enabled without a threshold: the unset values never fire, though -10 <= Float.MIN_VALUE.
        ShareHelper.setAlarmMaxEnable(Config.TempRange.Normal, true);
        ShareHelper.setAlarmMinEnable(Config.TempRange.Normal, true);
        push(spots(), 0, 0);
        assertFalse(alarms.get(Config.AlarmType.ALARM_MAX));
        assertFalse(alarms.get(Config.AlarmType.ALARM_MIN));
        // A threshold equal to the extreme fires.
        ShareHelper.setAlarmMaxValue(Config.TempRange.Normal, 60);
        ShareHelper.setAlarmMinValue(Config.TempRange.Normal, -10);
        push(spots(), 0, 0);
        assertTrue(alarms.get(Config.AlarmType.ALARM_MAX));
        assertTrue(alarms.get(Config.AlarmType.ALARM_MIN));
        // Just past the extremes, it does not.
        ShareHelper.setAlarmMaxValue(Config.TempRange.Normal, 60.5f);
        ShareHelper.setAlarmMinValue(Config.TempRange.Normal, -10.5f);
        push(spots(), 0, 0);
        assertFalse(alarms.get(Config.AlarmType.ALARM_MAX));
        assertFalse(alarms.get(Config.AlarmType.ALARM_MIN));
        // Settings are kept per range: the other range's are not enabled.
        temp_range = Config.TempRange.High;
        // A 0 C threshold lies below 60 C, so only the disabled switch keeps this alarm false.
        ShareHelper.setAlarmMaxValue(Config.TempRange.High, 0);
        push(spots(), 0, 0);
        assertFalse(alarms.get(Config.AlarmType.ALARM_MAX));
    }

    @Test
    public void pointsOutsideTheRangeAreIllegalOthersConverted() throws InterruptedException {
        ShareHelper.setTempunit(Config.Tempunit.Fahrenheit);
        byte[] frame = spots();
        // 160 C is past both Normal's 150 C bound and the 153 C margin checked below.
        cell(frame, 10, 20, 160);
        List<UVCPoint> points = pushForFeatures(frame);
        UVCPoint max = find(points, Config.FeatureType.MAX);
        assertTrue(max.illegal);
        // An illegal point keeps its Celsius reading; only legal ones are converted, here 30 C to
        // 86 F.
        assertEquals(160, max.temp, 1e-3);
        UVCPoint center = find(points, Config.FeatureType.CENTER);
        assertFalse(center.illegal);
        assertEquals(86, center.temp, 1e-3);
        assertEquals(Config.Tempunit.Fahrenheit, center.tempunit);
    }

    @Test
    public void rangeMarginsAreThreeBelowTwoAboveOrTwoPercent() throws InterruptedException {
        // Allowed bounds: Normal -23 to 153, that is 3 below -20 and 2% above 150; High 147 to
        // 561, 3 below 150 and 2% above 550. The odd cases lie one encoding step, 1/64 C, outside
        // them.
        float[][] cases = {{-23, 153}, {-23.015625f, 153.015625f}, {147, 561}, {146.984375f, 561.015625f}};
        for (int i = 0; i < cases.length; i++) {
            restart();
            // Set after restart and before the push, while the new thread waits for its first
            // frame.
            temp_range = i < 2 ? Config.TempRange.Normal : Config.TempRange.High;
            byte[] frame = frame();
            cell(frame, 0, 0, cases[i][0]);
            cell(frame, 0, 1, cases[i][1]);
            ranges.clear();
            // Point picks on cells (0, 0) and (0, 1), which come back as points 3 and 4 after the
            // three whole-grid features.
            pick(Config.PatternType.POINT, 0, 0, 0, 0);
            pick(Config.PatternType.POINT, 0, 1 / 96f, 0, 1 / 96f);
            List<UVCPoint> points = pushForFeatures(frame);
            boolean illegal = i % 2 == 1;
            assertEquals(illegal, points.get(3).illegal);
            assertEquals(illegal, points.get(4).illegal);
        }
    }

    @Test
    public void imageIsConvertedSmoothedAndScaled() throws InterruptedException {
        byte[] frame = frame();
        // With the LibYuv conversion, U 90, Y 81, V 240 decodes to R 255, G 0, B 0, and U 240, Y
        // 41, V 110 to B 255, R 0, G 0.
        colour(frame, 0, 48, 90, 81, 240);     // red
        colour(frame, 48, 96, 240, 41, 110);   // blue
        // A 192 x 144 view scales the image to it; 0 x 0 leaves it 96 pixels wide.
        push(frame, 192, 144);
        assertEquals(192, image.getWidth());
        assertEquals(144, image.getHeight());
        push(frame, 0, 0);
        assertEquals(96, image.getWidth());
        // Column 47 is the last red one, so its mean covers red columns 46 and 47 and blue column
        // 48: red (255 + 255 + 0) / 3 = 170 and blue 85.
        int red = image.getPixel(10, 50), mixed = image.getPixel(47, 50), blue = image.getPixel(80, 50);
        assertTrue(Color.red(red) > 240 && Color.green(red) < 16 && Color.blue(red) < 16);
        assertTrue(Color.blue(blue) > 240 && Color.red(blue) < 16 && Color.green(blue) < 16);
        // Two thirds red, one third blue after the 3x3 mean.
        assertEquals(170, Color.red(mixed), 4);
        assertEquals(85, Color.blue(mixed), 4);
    }

    @Test
    public void freezeFlagIsReported() throws InterruptedException {
        byte[] frame = frame();
        // Byte 35 lies before the grid rows; 1 there reports freeze true, the 0 of a plain frame
        // false.
        frame[35] = 1;
        assertTrue(push(frame, 0, 0));
        assertFalse(push(frame(), 0, 0));
    }

    @Test
    public void stopEndsTheThread() throws InterruptedException {
        push(frame(), 0, 0);
        thread.stop_split();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("SplitThread结束运行")));
        // After the stop, a pushed frame must get no on_freeze within 300 ms.
        thread.push_frame(WIDTH, HEIGHT, frame(), 0, 0);
        assertNull(freezes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rejectedFramesAreNotHandled() throws InterruptedException {
        awaitWaiting();
        // Neither null data nor a zero width may lead to an on_freeze.
        thread.push_frame(WIDTH, HEIGHT, null, 0, 0);
        thread.push_frame(0, HEIGHT, frame(), 0, 0);
        assertNull(freezes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Override
    public Config.TempRange on_usbdevice_temprange() {
        return temp_range;
    }

    @Override
    public void on_usbdevice_image(Bitmap bitmap) {
        image = bitmap;
    }

    @Override
    public void on_freeze(boolean freeze) {
        freezes.add(freeze);
    }

    @Override
    public void on_usbdevice_alarm(Config.AlarmType type, boolean result) {
        alarms.put(type, result);
    }

    @Override
    public List<UVCRange> on_pick_ranges() {
        // Returns the live list, so picks added before a push are read for that frame, and
        // ranges.clear() between restarts takes effect.
        return ranges;
    }

    @Override
    public void on_pick_features(List<UVCPoint> points) {
        features.add(points);
    }
}
