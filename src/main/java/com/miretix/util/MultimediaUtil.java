/*
 * Captures the device screen through a MediaProjection, either as one Bitmap or as an MP4 video,
 * using static state shared by all callers. getAuthorization stores the Activity and screen
 * metrics and launches the system capture prompt. The Activity must then pass its onActivityResult
 * arguments to initMultimedia, which obtains the projection and sets authorized. startScreenshot
 * and toggleVideoRecord mirror the screen into a VirtualDisplay backed by an ImageReader or a
 * MediaRecorder surface and tear it down afterwards; both do nothing until authorized is true.
 * release clears the flags and frees any capture objects.
 */
package com.miretix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 多媒体工具类
 */
public class MultimediaUtil {
    /**
     * 屏幕宽度
     */
    private static int screenWidth = 0;
    /**
     * 屏幕高度
     */
    private static int screenHeight = 0;
    /**
     * 屏幕密度
     */
    private static int screenDensity = 0;
    /**
     * 授权请求码
     */
    private static int authorizationRequestCode = View.generateViewId();
    /**
     * 授权状态
     */
    private static boolean authorized = false;
    /**
     * 录制状态
     */
    private static boolean recording = false;
    /**
     * Activity
     */
    private static Activity activity = null;
    /**
     * MediaProjectionManager
     */
    private static MediaProjectionManager projectionManager = null;
    /**
     * MediaProjection
     */
    public static MediaProjection mProjection = null;
    /**
     * ImageReader
     */
    private static ImageReader imageReader = null;
    /**
     * ImageVirtualDisplay
     */
    private static VirtualDisplay imageDisplay = null;
    /**
     * MediaRecorder
     */
    private static MediaRecorder videoRecorder = null;
    /**
     * VideoVirtualDisplay
     */
    private static VirtualDisplay videoDisplay = null;
    /**
     * 多媒体文件路径
     */
    private static String mediaPath = null;

    /**
     * 创建输出到指定Surface的投影虚拟显示对象
     */
    private static synchronized VirtualDisplay createProjectionDisplay(Surface surface) {
        // Mirrors the screen, at the size and density stored by getAuthorization, into the given
        // surface. It needs mProjection from a successful initMultimedia, since the projection is
        // used without a null check.
        return mProjection.createVirtualDisplay("Multimedia", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /**
     * 生成媒体文件名的时间戳
     */
    private static String buildTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        // The pattern uses underscores instead of colons so the stamp can sit in a file name, and
        // it is formatted with the default locale.
        return new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.getDefault()).format(date);
    }

    /**
     * 准备图片捕获
     */
    private static void prepareImageCapture() {
        // maxImages is 2, which lets acquireLatestImage drop an older frame while keeping the
        // newest.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        imageDisplay = createProjectionDisplay(imageReader.getSurface());
        try {
            // The pause gives the new virtual display time to render a frame into the reader
            // before startScreenshot reads it.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止图片捕获
     */
    private static void releaseImageCapture() {
        // The null checks let this run when nothing was prepared, as happens from release.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (imageDisplay != null) {
            imageDisplay.release();
            imageDisplay = null;
        }
    }

    /**
     * 开始视频录制
     */
    private static void startVideoRecording() {
        // A new recorder is built for each recording. Sources are set first, then the output
        // format, then the encoders and size, the order MediaRecorder requires before prepare.
        videoRecorder = new MediaRecorder();
        videoRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        videoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 5 * 1024 * 1000 = 5,120,000 bits per second.
        videoRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
        videoRecorder.setVideoFrameRate(30);
        videoRecorder.setVideoSize(screenWidth, screenHeight);
        // The output path is kept in mediaPath so getMediaPath can report the file after
        // recording.
        mediaPath = getFilePath();
        videoRecorder.setOutputFile(mediaPath);

        try {
            videoRecorder.prepare();
            // The recorder surface is only available after prepare, so the virtual display is
            // created between prepare and start.
            videoDisplay = createProjectionDisplay(videoRecorder.getSurface());
            videoRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            if (videoDisplay != null) {
                videoDisplay.release();
                videoDisplay = null;
            }
            videoRecorder.release();
            videoRecorder = null;
        }
    }

    /**
     * 停止视频录制
     */
    private static void stopVideoRecording() {
        if (videoRecorder != null) {
            // The recorder is stopped before the display that feeds it is released.
            try {
                videoRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            videoRecorder.reset();
            videoRecorder.release();
            videoRecorder = null;
        }

        if (videoDisplay != null) {
            videoDisplay.release();
            videoDisplay = null;
        }
    }

    /**
     * 获取授权
     */
    public static boolean getAuthorization(Activity activity) {
        // True means either already authorized or the prompt was launched, not that the user
        // agreed; the real grant is only known in initMultimedia. Any exception leaves the result
        // false.
        boolean result = false;

        if (authorized) {
            result = true;
        } else {
            MultimediaUtil.activity = activity;
            try {
                // 获取屏幕宽度、高度和密度信息
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels;
                screenDensity = displayMetrics.densityDpi;

                // 获取需要授权的用户提示
                projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = projectionManager.createScreenCaptureIntent();

                // The result returns to this Activity's onActivityResult with
                // authorizationRequestCode.
                activity.startActivityForResult(intent, authorizationRequestCode);

                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * 获取最后保存的多媒体文件路径
     */
    public static String getMediaPath() {
        return mediaPath;
    }

    /**
     * Activity回调初始化多媒体服务
     */
    public static boolean initMultimedia(int requestCode, int resultCode, Intent data) {
        // All four conditions must hold. Any other result, including one for an unrelated request
        // code, sets authorized to false even after an earlier grant.
        if (resultCode == Activity.RESULT_OK && requestCode == authorizationRequestCode && data != null && projectionManager != null) {
            mProjection = projectionManager.getMediaProjection(resultCode, data);
            mProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {

                }
            }, null);

            System.err.println("授权成功");
            authorized = true;
        } else {
            System.err.println("授权失败");
            authorized = false;
        }

        return authorized;
    }

    /**
     * 当前是否已经获得授权
     */
    public static boolean isAuthorization() {
        return authorized;
    }

    /**
     * 释放：一般在onDestroy方法中调用
     */
    public static void release() {
        // Flags are cleared first, so startScreenshot and toggleVideoRecord do nothing until
        // authorization is repeated.
        authorized = false;
        recording = false;

        releaseImageCapture();
        stopVideoRecording();

        if (mProjection != null) {
            mProjection.stop();
            mProjection = null;
        }
    }

    /**
     * 屏幕截图
     */
    public static Bitmap startScreenshot() {
        Bitmap result = null;

        // Returns null when not authorized. Otherwise it builds a fresh reader and display, reads
        // one frame, then tears both down.
        if (authorized) {
            prepareImageCapture();
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                releaseImageCapture();
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // rowPadding is the extra bytes at the end of each row. With width 1080, pixelStride 4
            // and rowStride 4352, it is 4352 - 4320 = 32 bytes, i.e. 8 extra pixels.
            int rowPadding = rowStride - pixelStride * width;

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            // The bitmap was widened by rowPadding / pixelStride pixels so its layout matches the
            // buffer row for row. The next step crops it back to width x height.
            bitmap.copyPixelsFromBuffer(buffer);

            // Crop bitmap
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // The image is closed and the wide bitmap recycled once the cropped copy exists. The
            // reader and display are released so each screenshot builds new ones.
            image.close();
            bitmap.recycle();
            releaseImageCapture();
        }

        return result;
    }

    /**
     * 视频录制的开始和停止
     */
    public static boolean toggleVideoRecord() {
        boolean result = false;

        if (authorized) {
            if (!recording) {
                startVideoRecording();
            } else {
                stopVideoRecording();
            }

            // Sets recording from whether a recorder is running after the start or stop attempt and
            // returns it: true after starting, false after stopping or a failed start, and false
            // when not authorized.
            recording = videoRecorder != null;
            result = recording;
        }

        return result;
    }

    /**
     * 获取APP名称
     */
    private static String getAppLabel() {
        synchronized (MultimediaUtil.class) {
            try {
                // Reads the label string resource through the stored Activity. Any failure prints
                // the error and returns null, which String.format in getFilePath renders as
                // "null".
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                int stringId = packageInfo.applicationInfo.labelRes;
                return activity.getResources().getString(stringId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 获取视频文件路径
     */
    public static String getFilePath() {
        // Needs the Activity stored by getAuthorization. Builds <external cache>/video/<app
        // label>_<timestamp>.mp4, creating the directory if needed. Returns an empty string when
        // the external cache directory is unavailable.
        String path = null;

        if (activity.getExternalCacheDir() != null) {
            String dir = String.format("%s/video/", activity.getExternalCacheDir().getAbsolutePath());
            String name = String.format("%s_%s.mp4", getAppLabel(), buildTimestamp());

            File file = new File(dir);
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    System.err.println("创建文件目录失败");
                }
            }

            path = dir + name;
        } else {
            System.err.println("sdcard不存在或不可用");
            path = "";
        }

        return path;
    }
}
