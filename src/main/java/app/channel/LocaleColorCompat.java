/*
 * Static wrappers for three newer platform calls: looking up the sRGB color space, marking a view
 * as important for autofill, and building a Locale.LanguageRange from a tag.
 */
package app.channel;

import ui.HostView;

import android.graphics.ColorSpace;
import android.view.View;

import java.util.Locale;

/**
 * Static wrappers around platform calls from newer API levels.
 */
public abstract class LocaleColorCompat {

  /** sRGB ColorSpace lookup. */
  public static ColorSpace srgbColorSpace() {
    return ColorSpace.get(ColorSpace.Named.SRGB);
  }

  /** Marks the view as important for autofill. */
  public static void setImportantForAutofill(HostView v) {
    v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
  }

  /** LanguageRange constructor. */
  public static Locale.LanguageRange newLanguageRange(String tag) {
    // The tag must be a valid language range, or the constructor throws IllegalArgumentException.
    return new Locale.LanguageRange(tag);
  }

  public static void noop() {}

}
