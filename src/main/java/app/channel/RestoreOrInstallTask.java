/*
 * A background task with two jobs chosen by kind. Kind 0 copies a restore file picked by the user
 * into the cache and returns the copy's absolute path. Any other kind writes an APK into a
 * PackageInstaller session for this app's own package, commits it and returns "started". The
 * result of the install comes later as a broadcast to InstallResultReceiver. Exceptions from
 * either job are rethrown unchanged.
 */
package app.channel;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.solmevex.poza_plus.InstallResultReceiver;
import com.solmevex.poza_plus.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 copies a picked restore file into the cache and returns its path;
 * any other kind writes the given APK into a PackageInstaller session and commits it.
 */
public final class RestoreOrInstallTask implements Function0<Object> {
  public final int kind;
  public final MainActivity activity;
  public final Comparable payload;
  public RestoreOrInstallTask(MainActivity activity, Comparable payload, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.payload = payload;
  }
  @Override
  public final Object invoke() {
    try {
      switch (kind) {
        case 0: {
          Uri infile = (Uri) payload;
          // The fixed name means each restore overwrites the copy left by the previous one.
          File cacheFile = new File(activity.getCacheDir(), "restore-in.json");
          ContentResolver cr = activity.getContentResolver();
          InputStream stream = cr.openInputStream(infile);
          // openInputStream can return null, and this turns that into an exception before any copy
          // starts.
          Objects.requireNonNull(stream);
          try {
            FileOutputStream fos = new FileOutputStream(cacheFile);
            try {
              ByteStreamsKt.copyTo(stream, fos, ConstantsKt.DEFAULT_BUFFER_SIZE);
            } catch (Throwable e) {
              try {
                throw e;
              } finally {
                CloseableKt.closeFinally(fos, e);
              }
            }
            fos.close();
          } catch (Throwable e) {
            try {
              throw e;
            } finally {
              // closeFinally closes the source while the original failure keeps propagating.
              CloseableKt.closeFinally(stream, e);
            }
          }
          stream.close();
          return cacheFile.getAbsolutePath();
        }
        default: {
          File apk = (File) payload;
          PackageManager pm = activity.getPackageManager();
          PackageInstaller installer = pm.getPackageInstaller();

          PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
          // Naming its own package limits the session to installing or updating this app.
          params.setAppPackageName(activity.getPackageName());
          params.setSize(apk.length());
          int sdk = Build.VERSION.SDK_INT;
          // The no-user-action option exists only from Android S onward, so older versions still
          // get the usual confirmation.
          if (sdk >= Build.VERSION_CODES.S) {
            InstallerCompat.setRequireUserAction(params);
          }
          // The session id is reused below as the PendingIntent request code, which gives each
          // session its own PendingIntent.
          int id = installer.createSession(params);
          PackageInstaller.Session session = installer.openSession(id);
          try {
            FileInputStream fis = new FileInputStream(apk);
            try {
              OutputStream out = session.openWrite("base.apk", 0, apk.length());
              try {
                Objects.requireNonNull(out);
                ByteStreamsKt.copyTo(fis, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                // fsync makes sure the written bytes are stored before the stream is closed and
                // the session committed.
                session.fsync(out);
              } catch (Throwable e) {
                try {
                  throw e;
                } finally {
                  CloseableKt.closeFinally(out, e);
                }
              }
              out.close();
            } catch (Throwable e) {
              try {
                throw e;
              } finally {
                CloseableKt.closeFinally(fis, e);
              }
            }
            fis.close();
            // An explicit component plus setPackage sends the status broadcast only to this app's
            // receiver.
            Intent intent = new Intent(activity, InstallResultReceiver.class);
            intent.setPackage(activity.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (sdk >= Build.VERSION_CODES.S) {
              // From S onward a PendingIntent must state whether it is mutable. It is made mutable
              // here so the installer can add the status extras to it.
              flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, flags);
            // commit returns at once, so "started" means only that the install was handed to the
            // system and not that it succeeded.
            session.commit(pendingIntent.getIntentSender());
          } catch (Throwable e) {
            try {
              throw e;
            } finally {
              // On failure the session is closed and the error propagates; a session that was
              // never committed stays open to be dropped by the installer.
              CloseableKt.closeFinally(session, e);
            }
          }
          session.close();
          return "started";
        }
      }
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
