/*
 * Thin static wrappers that each make one call from newer platform APIs, so callers can keep those
 * calls behind their own version checks. The methods are independent: they share no state and need
 * no call order. Most of them build or configure one platform object, such as flag sets for
 * package queries, an ImageReader builder, a SurfaceControl builder, a view or a back-callback
 * dispatcher.
 */
package app.channel;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers around platform calls from newer API levels.
 */
public abstract class ApiFlagsCompat {

  /** Application info flags with GET_META_DATA set. */
  public static android.content.pm.PackageManager.ApplicationInfoFlags applicationFlags() {
    return android.content.pm.PackageManager.ApplicationInfoFlags.of(android.content.pm.PackageManager.GET_META_DATA);
  }

  public static android.content.pm.PackageManager.ResolveInfoFlags resolveFlags() {
    // A flag value of 0 asks for no extra resolve options.
    return android.content.pm.PackageManager.ResolveInfoFlags.of(0);
  }

  public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
    return new ImageReader.Builder(width, height);
  }

  /** reads Intent.EXTRA_INTENT as an Intent. */
  public static Object getParcelableExtraIntent(Intent intent) {
    // The typed overload returns the extra already checked as an Intent, or null when the extra is
    // missing.
    return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  public static void noop() {}

  /**
   * Blocks the calling thread with no timeout until the fence signals, so it must not run on a
   * thread that has to stay responsive.
   */
  public static void awaitFence(SyncFence fence) { fence.awaitForever(); }

  public static void setImageFormat(ImageReader.Builder b) {
    // PRIVATE leaves the buffer layout to the platform; together with the GPU-sampled usage and
    // the seven-image limit below, this sets up a reader whose images are meant to be sampled by
    // the GPU.
    b.setImageFormat(ImageFormat.PRIVATE);
  }
  public static void setUsageFlags(ImageReader.Builder b) {
    b.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }
  public static void setMaxImages(ImageReader.Builder b) { b.setMaxImages(7); }

  public static void setHidden(SurfaceControl.Builder b) {
    // Despite the method name, this passes false, so the surface built from this builder starts
    // out visible.
    b.setHidden(false);
  }

  public static void disableAutoHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }

  public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // Registers at default priority, so callbacks registered at a higher priority are offered the
    // back event first.
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }
}
