/*
 * Static wrappers for two newer platform calls: building a TaskDescription with a label and a
 * color but no icon resource, and making an ImageDecoder allocate software bitmaps.
 */
package app.compat;

import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.ImageDecoder;

/**
 * Static wrappers for TaskDescription and ImageDecoder calls from newer API levels.
 */
public abstract class DescriptionCompat {

  public static ActivityManager.TaskDescription newTaskDescription(String label, int color) {
    // Resources.ID_NULL as the icon resource means the description carries no icon.
    return new ActivityManager.TaskDescription(label, Resources.ID_NULL, color);
  }

  /**
   * Makes the decoder produce software-backed bitmaps.
   */
  public static void setSoftwareAllocator(ImageDecoder d) {
    // Software bitmaps can be read and changed pixel by pixel, which hardware bitmaps do not
    // allow.
    d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
  }
}
