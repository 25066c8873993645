package app.channel;

import app.compat.DescriptionCompat;

import android.graphics.ImageDecoder;

/**
 * Scales decoded images down so the longer side is at most 2000 px.
 */
public final class DecoderSizeListener implements ImageDecoder.OnHeaderDecodedListener {
  @Override
  public final void onHeaderDecoded(ImageDecoder d, ImageDecoder.ImageInfo info, ImageDecoder.Source unused) {
    int w = info.getSize().getWidth();
    int h = info.getSize().getHeight();
    int m = Math.max(w, h);
    double scale = Math.min(1.0, 2000d / m);
    int tw = (int) (w * scale);
    int th = (int) (h * scale);
    if (tw < 1) tw = 1;
    if (th < 1) th = 1;
    d.setTargetSize(tw, th);
    DescriptionCompat.setSoftwareAllocator(d);
  }
}
