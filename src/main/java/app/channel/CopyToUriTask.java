/*
 * Writes a local file into a content Uri as a background task and reports Boolean.TRUE once the
 * copy has finished. invoke opens the destination, streams the file into it, closes both streams
 * and then deletes the source file. Any exception is rethrown unchanged to the caller, and the
 * file is then left in place.
 */
package app.channel;

import android.net.Uri;

import com.solmevex.poza_plus.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Objects;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.functions.Function0;

/**
 * Copies a local file into the given content Uri, then deletes the file.
 */
public final class CopyToUriTask implements Function0<Object> {
  public final MainActivity activity;
  public final Uri uri;
  public final File file;
  public CopyToUriTask(MainActivity activity, Uri uri, File file) {
    this.activity = activity;
    this.uri = uri;
    this.file = file;
  }
  @Override
  public final Object invoke() {
    try {
      // Mode "wt" truncates the destination, so when the new file is shorter no old bytes remain
      // after its end.
      OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt");
      // The resolver can return null here; this turns that into an exception rather than a later
      // failure inside the copy.
      Objects.requireNonNull(stream);
      try {
        FileInputStream source = new FileInputStream(file);
        try {
          ByteStreamsKt.copyTo(source, stream, ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (Throwable e) {
          try {
            throw e;
          } finally {
            // closeFinally closes the input while keeping the copy failure as the exception that
            // propagates.
            CloseableKt.closeFinally(source, e);
          }
        }
        source.close();
      } catch (Throwable e) {
        try {
          throw e;
        } finally {
          CloseableKt.closeFinally(stream, e);
        }
      }
      stream.close();
      // The file is deleted only after both streams closed without error, and the boolean returned
      // by delete is ignored.
      file.delete();
      return Boolean.TRUE;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
