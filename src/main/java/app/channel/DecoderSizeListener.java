/*
 * Sets the output size of an ImageDecoder once the image header is known, shrinking large images
 * so that the longer side fits 2000 pixels while the aspect ratio is kept. The decoder is also
 * switched to software-backed bitmaps.
 */
package app.channel;

import app.compat.DescriptionCompat;

import android.graphics.ImageDecoder;

/**
 * Scales decoded images down so the longer side is at most 2000 px.
 */
public final class DecoderSizeListener implements ImageDecoder.OnHeaderDecodedListener {
  @Override
  public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source unused) {
    int w = info.getSize().getWidth();
    int h = info.getSize().getHeight();
    int longSide = Math.max(w, h);
    // For example, 4000x3000 gives a scale of 0.5 and a result of 2000x1500, while 1200x800 keeps
    // the scale at 1.0, so images are never enlarged.
    double scale = Math.min(1.0, 2000d / longSide);
    int targetWidth = (int) (w * scale);
    int targetHeight = (int) (h * scale);
    // For an extreme strip such as 10000x2, the scale 0.2 gives a height of 0 after truncation, so
    // it is raised to 1.
    if (targetWidth < 1) targetWidth = 1;
    if (targetHeight < 1) targetHeight = 1;
    decoder.setTargetSize(targetWidth, targetHeight);
    DescriptionCompat.setSoftwareAllocator(decoder);
  }
}
