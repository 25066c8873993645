/*
 * Computes the SHA-256 digest of a file as a background task and returns it as 64 lowercase hex
 * characters. The file is read in fixed chunks, so memory use does not grow with the file size,
 * and any I/O or lookup exception is rethrown unchanged.
 */
package app.channel;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Objects;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

/**
 * Returns the lowercase hex SHA-256 digest of the file at the given path.
 */
public final class Sha256Task implements Function0<Object> {
  public final String path;
  public Sha256Task(String path) {
    this.path = path;
  }
  @Override
  public final Object invoke() {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // A null path throws NullPointerException here, before the file is opened.
      File file = new File(Objects.requireNonNull(path));
      FileInputStream fis = new FileInputStream(file);
      try {
        byte[] buf = new byte[65536];
        while (true) {
          int r = fis.read(buf);
          // Only end of stream returns a negative count. The bytes of every chunk read are fed to
          // the digest, even when the chunk is shorter than the buffer.
          if (r < 0) break;
          md.update(buf, 0, r);
        }
      } catch (Throwable e) {
        try {
          throw e;
        } finally {
          // closeFinally closes the stream while the read failure keeps propagating.
          CloseableKt.closeFinally(fis, e);
        }
      }
      fis.close();
      byte[] bytes = md.digest();
      StringBuilder builder = new StringBuilder();
      for (byte b : bytes) {
        // %02x formats a negative byte as its unsigned value, so -1 becomes "ff", and zero padding
        // keeps each byte at two characters.
        builder.append(String.format("%02x", b));
      }
      return builder.toString();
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
