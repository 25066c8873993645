/*
 * Static wrappers for two newer platform calls: marking an install session as not needing user
 * confirmation, and applying a surface transaction together with the next drawn frame.
 */
package app.channel;

import android.content.pm.PackageInstaller;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

/**
 * Static wrappers for PackageInstaller and surface calls from newer API levels.
 */
public abstract class InstallerCompat {

  /**
   * Lets the session install without asking the user where the platform allows it.
   */
  public static void setRequireUserAction(PackageInstaller.SessionParams p) {
    p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
  }

  public static void applyTransactionOnDraw(AttachedSurfaceControl surfaceControl, SurfaceControl.Transaction t) {
    // The transaction is applied in step with the next frame drawn for this surface, not at once.
    surfaceControl.applyTransactionOnDraw(t);
  }
}
