/*
 * Static wrappers for newer platform calls that fall into three groups. The first group builds
 * accessibility collection info for single-column lists and single-row strips. The second asks a
 * LocationManager for one current fix, delivered to a LocationConsumer. The third adjusts window
 * insets and the light status-bar appearance. The methods share no state.
 */
package app.compat;

import app.channel.LocationConsumer;

import android.graphics.Insets;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.Executor;

/**
 * Static wrappers around platform calls from newer API levels.
 */
public abstract class PlatformCompat {

  public static AccessibilityNodeInfo.CollectionInfo newCollectionInfo(int rows) {
    // Describes a vertical list: one column with rows entries, and not hierarchical.
    return new AccessibilityNodeInfo.CollectionInfo(/*rowCount=*/rows, /*columnCount=*/1, /*hierarchical=*/false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo newCollectionItemInfo(int index, boolean heading) {
    // Places an item in a single cell of column 0 at the given row, matching the layout of
    // newCollectionInfo.
    return new AccessibilityNodeInfo.CollectionItemInfo(/*rowIndex=*/index, /*rowSpan=*/1, /*columnIndex=*/0, /*columnSpan=*/1, heading);
  }

  public static void requestCurrentLocation(LocationManager lm, String provider, Executor ex, LocationConsumer cb) {
    // With no cancellation signal the request cannot be cancelled from here. The consumer is
    // called on the executor, possibly with null when no fix is found.
    lm.getCurrentLocation(provider, null, ex, cb);
  }

  public static void clearInsetsAnimationCallback(View view) {
    // Passing null removes any callback set earlier for inset animations.
    view.setWindowInsetsAnimationCallback(null);
  }

  public static void setBuilderInsets(WindowInsets.Builder b, int mask, Insets insets) {
    b.setInsets(mask, insets);
  }

  public static void setLightSystemBars(WindowInsetsController c) {
    // The flag is passed as both the value and the mask, which turns on a light status bar with
    // dark icons and leaves the other appearance bits alone.
    c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  public static void clearSystemBarsLight(WindowInsetsController c) {
    // A value of 0 under the same mask clears only the light status-bar bit.
    c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  public static AccessibilityNodeInfo.CollectionInfo newCollectionInfoList(int rows) {
    // Describes a horizontal strip: one row with rows columns, the reverse of newCollectionInfo.
    return new AccessibilityNodeInfo.CollectionInfo(/*rowCount=*/1, /*columnCount=*/rows, /*hierarchical=*/false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo newCollectionItemInfoHeading(int index, boolean heading) {
    // Places an item in row 0 at the given column, matching the layout of newCollectionInfoList.
    return new AccessibilityNodeInfo.CollectionItemInfo(/*rowIndex=*/0, /*rowSpan=*/1, /*columnIndex=*/index, /*columnSpan=*/1, heading);
  }
}
