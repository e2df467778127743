/*
 * Turns raw USB camera frames into a thermal image plus temperature readings on a worker thread.
 * push_frame copies each frame under render_lock and wakes run(), which decodes a 96x96
 * temperature grid from the frame's rows, finds the global max, min and center values, and adds
 * max/min or point values for each user range supplied by the callback. It then raises or clears
 * the max and min alarms, converts in-range temperatures to the chosen unit and marks the rest
 * illegal. The tail of the frame is converted from UYVY to an ARGB bitmap, filtered, scaled to the
 * view size and delivered with the freeze flag; feature points are sent on every fifth frame.
 */
package com.telvatix.xtherm.hti103.thread;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.telvatix.xtherm.hti103.Config;
import com.telvatix.xtherm.hti103.base.BaseThread;
import com.telvatix.xtherm.hti103.bean.UVCPoint;
import com.telvatix.xtherm.hti103.bean.UVCRange;
import com.telvatix.xtherm.hti103.helper.Alog;
import com.telvatix.xtherm.hti103.helper.BitmapHelper;
import com.telvatix.xtherm.hti103.helper.Helper;
import com.telvatix.xtherm.hti103.helper.ShareHelper;
import com.xiao.yuvtools.LibYuv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplitThread extends BaseThread {
    /**
     * Guards the frame fields and pairs push_frame's notify with the wait in run.
     */
    private Object render_lock = new Object();    //The critical section lock
    private byte[] frame_buffer;    //Image data captured by USB Camera
    private int frame_width;    //USB camera image width
    private int frame_height;   //USB camera image height
    private int view_width;     //Split view width
    private int view_height;    //Split view height
    /**
     * start_time and frame_count are reset together every second of processing.
     */
    private long start_time = 0; //Record the start time of the statistical rendering
    private int frame_count = 0; //Count frames within the statistical time
    private OnFrameSplitCallback frame_callback;
    private LibYuv libYuv = new LibYuv();
    private SplitThread() {

    }

    public static SplitThread load() {
        return new SplitThread();
    }

    /**
     * Starts the worker; the callback must be set before frames are pushed, because run reads it
     * for every frame.
     */
    public void split(OnFrameSplitCallback callback) {
        frame_callback = callback;
        this.start();
    }

    /**
     * Interrupts the worker thread; the loop in run checks isInterrupted before each wait.
     */
    public void stop_split() {
        this.interrupt();
    }

    /**
     * Drops frames that are null, have no pixels, or are shorter than two bytes per pixel; e.g.
     * 256x192 needs at least 98304 bytes. The buffer is cloned so the caller may reuse its array.
     */
    public void push_frame(int frame_width, int frame_height, byte[] frame_buffer, int view_width, int view_height) {
        if (frame_buffer == null
                || (frame_width * frame_height) <= 0
                || frame_buffer.length < (frame_width * frame_height * 2)) {
            return;
        }
        synchronized (render_lock) {
            this.frame_width = frame_width;
            this.frame_height = frame_height;
            this.view_width = view_width;
            this.view_height = view_height;
            this.frame_buffer = frame_buffer.clone();
            render_lock.notify();
        }
    }

    @Override
    public void run() {
        Alog.e("SplitThread开始运行");
        start_time = System.currentTimeMillis();
        frame_count = 0;

        while (!isInterrupted()) {
            synchronized (render_lock) {
                try {
                    // Blocks until push_frame notifies; each wake-up processes the latest frame
                    // stored under the lock.
                    render_lock.wait();

                    //split
                    final int crop_size = frame_width > 96 ? 240 : 96;
                    final int rgb_buffer = crop_size * crop_size * 4;
                    final int uyvy_buffer = crop_size * crop_size * 2;

                    byte[] bytes_freeze = Arrays.copyOfRange(frame_buffer, 32, 36);
                    // Bytes 32 to 35 of the frame are read as a little-endian int; any non-zero
                    // value is reported to on_freeze as true.
                    int freeze = ByteBuffer.wrap(bytes_freeze).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // Splits the flat buffer into rows of frame_width * 2 bytes so
                    // get_point_temperature can index by row and byte pair.
                    byte[][] temps_data = new byte[frame_height][frame_width * 2];
                    for (int i = 0; i < frame_height; i++) {
                        System.arraycopy(frame_buffer, i * frame_width * 2, temps_data[i], 0, frame_width * 2);
                    }

                    List<UVCPoint> points = new ArrayList<>();
                    // Max and min both start from cell (0,0), so a cell replaces them only when it
                    // is strictly hotter or colder.
                    UVCPoint max_point = new UVCPoint(0, 0);
                    max_point.temp = get_point_temperature(0, 0, temps_data);
                    max_point.type = Config.FeatureType.MAX;
                    UVCPoint min_point = new UVCPoint(0, 0);
                    min_point.temp = get_point_temperature(0, 0, temps_data);
                    min_point.type = Config.FeatureType.MIN;
                    UVCPoint center_point = new UVCPoint(0.5f, 0.5f);
                    // Cell 48,48 of the 96x96 grid, reported at normalized position 0.5,0.5.
                    center_point.temp = get_point_temperature(96 / 2, 96 / 2, temps_data);
                    center_point.type = Config.FeatureType.CENTER;

                    float[][] temps = new float[96][96];
                    for (int y = 0; y < 96; y++) {
                        for (int x = 0; x < 96; x++) {
                            temps[y][x] = get_point_temperature(x, y, temps_data);
                            if (temps[y][x] > max_point.temp) {
                                // Positions are normalized as (index + 1) / 96, e.g. x = 47 gives
                                // 0.5 and x = 95 gives 1.0.
                                max_point.x = ((x + 1f) / 96f);
                                max_point.y = ((y + 1f) / 96f);
                                max_point.temp = temps[y][x];
                            }
                            if (temps[y][x] < min_point.temp) {
                                min_point.x = ((x + 1f) / 96f);
                                min_point.y = ((y + 1f) / 96f);
                                min_point.temp = temps[y][x];
                            }
                        }
                    }
                    points.add(max_point);
                    points.add(min_point);
                    points.add(center_point);

                    if (frame_callback != null) {
                        List<UVCRange> ranges = frame_callback.on_pick_ranges();//检测数据picks
                        if (ranges != null) {
                            for (UVCRange range : ranges) {//遍历各个点线框
                                if (range.patternType == Config.PatternType.POINT) {
                                    UVCPoint point = new UVCPoint(range.touch_up.x, range.touch_up.y);
                                    point.type = Config.FeatureType.PICK_POI;
                                    // The touch position is mapped onto the 96x96 grid and used as
                                    // the row and column index into temps.
                                    Point point_96_96 = range.touch_up.convertPointSize(96, 96);
                                    point.temp = temps[point_96_96.y][point_96_96.x];
                                    points.add(point);
                                } else if (range.patternType == Config.PatternType.LINE) {//计算线上的最大最小值
                                    Point down_96_96 = range.touch_down.convertPointSize(96, 96);
                                    Point up_96_96 = range.touch_up.convertPointSize(96, 96);
                                    Path path = new Path();
                                    path.moveTo(down_96_96.x, down_96_96.y);
                                    path.lineTo(up_96_96.x, up_96_96.y);
                                    // The line is sampled once per unit of length, from 0 to
                                    // length inclusive; e.g. from (10,10) to (13,14) the length is
                                    // 5, giving six samples, each truncated to a grid cell.
                                    PathMeasure pathMeasure = new PathMeasure(path, false);
                                    float length = pathMeasure.getLength();
                                    float part = 0.0f;
                                    float[] pos = new float[2];
                                    float[] tan = new float[2];
                                    pathMeasure.getPosTan(part, pos, tan);
                                    // Max and min start at the line's first sample and are
                                    // replaced only by strictly larger or smaller values.
                                    UVCPoint line_max_point = new UVCPoint(((pos[0] + 1f) / 96f), ((pos[1] + 1f) / 96f));
                                    line_max_point.temp = temps[(int) pos[1]][(int) pos[0]];
                                    line_max_point.type = Config.FeatureType.PICK_MAX;
                                    UVCPoint line_min_point = new UVCPoint(((pos[0] + 1f) / 96f), ((pos[1] + 1f) / 96f));
                                    line_min_point.temp = temps[(int) pos[1]][(int) pos[0]];
                                    line_min_point.type = Config.FeatureType.PICK_MIN;
                                    for (int i = 0; i <= length; i++) {
                                        pathMeasure.getPosTan(i, pos, tan);
                                        if (temps[(int) pos[1]][(int) pos[0]] > line_max_point.temp) {
                                            line_max_point.x = ((pos[0] + 1f) / 96f);
                                            line_max_point.y = ((pos[1] + 1f) / 96f);
                                            line_max_point.temp = temps[(int) pos[1]][(int) pos[0]];
                                        }
                                        if (temps[(int) pos[1]][(int) pos[0]] < line_min_point.temp) {
                                            line_min_point.x = ((pos[0] + 1f) / 96f);
                                            line_min_point.y = ((pos[1] + 1f) / 96f);
                                            line_min_point.temp = temps[(int) pos[1]][(int) pos[0]];
                                        }
                                    }
                                    points.add(line_max_point);
                                    points.add(line_min_point);
                                } else if (range.patternType == Config.PatternType.RECT) {//计算矩形最大最小点
                                    // getRect orders the corners, so the scan below can run from
                                    // left to right and top to bottom with both edges included.
                                    Rect r_96_96 = getRect(range.touch_down.convertPointSize(96, 96), range.touch_up.convertPointSize(96, 96));
                                    UVCPoint rect_max_point = new UVCPoint(((r_96_96.left + 1f) / 96f), ((r_96_96.top + 1f) / 96f));
                                    rect_max_point.temp = temps[r_96_96.top][r_96_96.left];
                                    rect_max_point.type = Config.FeatureType.PICK_MAX;
                                    UVCPoint rect_min_point = new UVCPoint(((r_96_96.left + 1f) / 96f), ((r_96_96.top + 1f) / 96f));
                                    rect_min_point.temp = temps[r_96_96.top][r_96_96.left];
                                    rect_min_point.type = Config.FeatureType.PICK_MIN;

                                    for (int x = r_96_96.left; x <= r_96_96.right; x++) {
                                        for (int y = r_96_96.top; y <= r_96_96.bottom; y++) {
                                            if (temps[y][x] > rect_max_point.temp) {
                                                rect_max_point.x = ((x + 1f) / 96f);
                                                rect_max_point.y = ((y + 1f) / 96f);
                                                rect_max_point.temp = temps[y][x];
                                            }
                                            if (temps[y][x] < rect_min_point.temp) {
                                                rect_min_point.x = ((x + 1f) / 96f);
                                                rect_min_point.y = ((y + 1f) / 96f);
                                                rect_min_point.temp = temps[y][x];
                                            }
                                        }
                                    }
                                    points.add(rect_max_point);
                                    points.add(rect_min_point);
                                }
                            }
                        }
                    }

                    if (frame_callback != null) {
                        Config.TempRange temp_range = frame_callback.on_usbdevice_temprange();
                        // An alarm is true only when enabled, its threshold is not the Float
                        // sentinel, and the frame's global value reaches it; both alarms are
                        // reported every frame, so false clears them.
                        final boolean alarm_max = ShareHelper.getAlarmMaxEnable(temp_range)
                                && ShareHelper.getAlarmMaxValue(temp_range) != Float.MAX_VALUE
                                && max_point.temp >= ShareHelper.getAlarmMaxValue(temp_range);
                        frame_callback.on_usbdevice_alarm(Config.AlarmType.ALARM_MAX, alarm_max);
                        final boolean alarm_min = ShareHelper.getAlarmMinEnable(temp_range)
                                && ShareHelper.getAlarmMinValue(temp_range) != Float.MIN_VALUE
                                && min_point.temp <= ShareHelper.getAlarmMinValue(temp_range);
                        frame_callback.on_usbdevice_alarm(Config.AlarmType.ALARM_MIN, alarm_min);
                    }

                    Config.Tempunit tempunit = ShareHelper.getTempunit();
                    Config.TempRange temp_range = frame_callback.on_usbdevice_temprange();
                    for (UVCPoint point : points) {
                        Size measureRange = temp_range.getMeasureRange();
                        int measRange_width = measureRange.getWidth();
                        int measRange_height = measureRange.getHeight();
                        // The measure range's width is the low bound and its height the high
                        // bound, widened by 3 and 2 up to 100 or by 2 % above; e.g. width -20 and
                        // height 150 give -23 to 153. Outside points are marked illegal and keep
                        // their unconverted value.
                        if (point.temp < (measRange_width - (measRange_width <= 100 ? 3 : measRange_width * 0.02)) ||
                                point.temp > (measRange_height + (measRange_height <= 100 ? 2 : measRange_height * 0.02))) {
                            point.illegal = true;
                        } else {
                            point.temp = Helper.getTemperatureValue(point.temp, tempunit);
                            point.tempunit = tempunit;
                        }
                    }

                    byte[] data_buffer_src_uyvy = new byte[uyvy_buffer];
                    // The image bytes are the last crop_size * crop_size * 2 bytes of the frame,
                    // after the temperature rows.
                    System.arraycopy(frame_buffer, frame_buffer.length - uyvy_buffer, data_buffer_src_uyvy, 0, uyvy_buffer);
                    byte[] data_buffer_dst_argb = new byte[rgb_buffer];
                    libYuv.UYVY_TO_ARGB(data_buffer_src_uyvy, data_buffer_dst_argb, crop_size, crop_size);
                    Bitmap src_bitmap = Bitmap.createBitmap(crop_size, crop_size, Bitmap.Config.ARGB_8888);
                    // The ARGB bytes fill the bitmap directly; a zero view size skips scaling and
                    // keeps crop_size x crop_size.
                    src_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data_buffer_dst_argb));
                    Bitmap dst_bitmap = BitmapHelper.filtering(src_bitmap);
                    if (view_width * view_height > 0) {
                        dst_bitmap = BitmapHelper.scale(dst_bitmap, view_width, view_height);
                    }

                    if (frame_callback != null) {
                        // The callback receives a mutable copy because dst_bitmap is recycled
                        // right after these calls.
                        frame_callback.on_usbdevice_image(dst_bitmap.copy(Bitmap.Config.ARGB_8888, true));
                        frame_callback.on_freeze(freeze != 0);
                        // frame_count is 0, 5, 10 and so on, and returns to 0 each second, so
                        // features go out on every fifth frame and on the first frame after each
                        // reset.
                        if (frame_count % 5 == 0) {
                            frame_callback.on_pick_features(points);
                        }
                    }
                    dst_bitmap.recycle();
                    frame_count++;
                    //Calculate frame rate
                    if (System.currentTimeMillis() - start_time >= 1000) {
                        start_time = System.currentTimeMillis();
                        frame_count = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Alog.e("SplitThread结束运行");
    }

    /**
     * Reads grid cell (x, y) from row y + 28 as two little-endian bytes, and returns 0 when the
     * row or byte pair is outside the data; a decoded value of 4800 gives 4800 / 64 - 50 = 25.
     */
    private float get_point_temperature(int x, int y, byte[][] temps) {
        float temp = 0.0f;
        if (temps == null || temps.length <= (y + 28)) return temp;
        byte[] t = temps[y + 28];
        if (t.length <= (x * 2 + 1)) return temp;
        temp = ByteBuffer.wrap(Helper.getIntBytes(new byte[]{t[x * 2 + 0], t[x * 2 + 1]}))
                .order(ByteOrder.LITTLE_ENDIAN).getInt() / 64f - 50;
        return temp;
    }

    /**
     * Builds a Rect with left <= right and top <= bottom from any two corners, e.g. (30,10) and
     * (5,40) give left 5, top 10, right 30, bottom 40.
     */
    private Rect getRect(Point p1, Point p2) {
        int left, right, top, bottom;
        if (p2.x > p1.x) {
            left = p1.x;
            right = p2.x;
        } else {
            left = p2.x;
            right = p1.x;
        }
        if (p2.y > p1.y) {
            top = p1.y;
            bottom = p2.y;
        } else {
            top = p2.y;
            bottom = p1.y;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * All methods are called from the worker thread; on_pick_ranges and on_usbdevice_temprange are
     * queried for each processed frame.
     */
    public interface OnFrameSplitCallback {
        Config.TempRange on_usbdevice_temprange();

        void on_usbdevice_image(Bitmap bitmap);
        void on_freeze(boolean freeze);

        void on_usbdevice_alarm(Config.AlarmType type, boolean result);

        List<UVCRange> on_pick_ranges();

        void on_pick_features(List<UVCPoint> points);
    }
}
