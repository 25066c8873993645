/*
 * A background Runnable with two jobs chosen by kind. The fields are reused with a different
 * meaning for each job. Kind 0 is the fallback for a location request: it shares a done flag with
 * the location listeners, and whichever of them runs first sets the flag and sends the only reply.
 * Kind 1 compresses each picked image into files/mine and posts the list of paths it saved to a
 * handler.
 */
package app.channel;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import callback.ResultCallback;
import com.solmevex.poza_plus.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import kotlin.jvm.internal.Ref;

/**
 * Kind 0 replies with the newest last-known location across the given providers,
 * unless a reply was already sent. Kind 1 stores each picked image under
 * files/mine and posts the resulting paths back through the handler.
 */
public final class LastLocationTask implements Runnable {
  public final int kind;
  /**
   * Holds the shared done flag for kind 0 and the activity for kind 1.
   */
  public final Object target;
  public final ArrayList items;
  /**
   * Holds a LocationManager for kind 0 and the handler that receives the result for kind 1.
   */
  public final Object service;
  public final ResultCallback callback;

  public LastLocationTask(Ref.BooleanRef done, ArrayList providers, MainActivity ctx, ResultCallback cb, LocationManager lm) {
    this.kind = 0;
    this.target = done;
    this.items = providers;
    this.callback = cb;
    this.service = lm;
  }
  public LastLocationTask(MainActivity activity, ArrayList uris, Handler mainHandler, ResultCallback cb) {
    this.kind = 1;
    this.target = activity;
    this.items = uris;
    this.service = mainHandler;
    this.callback = cb;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        Ref.BooleanRef done = (Ref.BooleanRef) target;
        LocationManager lm = (LocationManager) service;
        ArrayList providers = items;
        ResultCallback cb = callback;
        // Checking and setting the flag before querying the providers means that a listener that
        // replied first wins, and that this task never replies twice.
        if (!done.element) {
          done.element = true;
          ArrayList candidates = new ArrayList();
          for (Object o : providers) {
            String provider = (String) o;
            Location lastLoc;
            try {
              // A provider that throws, for example because it is unknown or not permitted, counts
              // the same as one with no fix.
              lastLoc = lm.getLastKnownLocation(provider);
            } catch (Throwable e) {
              lastLoc = null;
            }
            if (lastLoc != null) candidates.add(lastLoc);
          }
          Location bestFix;
          Iterator it = candidates.iterator();
          // The newest fix is chosen by getTime: for times 100 and 250 the 250 fix wins. On a tie
          // the earlier provider in the list is kept.
          if (!it.hasNext()) bestFix = null;
          else {
            Object maxElem = it.next();
            long maxValue = ((Location) maxElem).getTime();
            while (it.hasNext()) {
              Object e = it.next();
              long v = ((Location) e).getTime();
              if (maxValue < v) {
                maxElem = e;
                maxValue = v;
              }
            }
            bestFix = (Location) maxElem;
          }
          if (bestFix != null) MainActivity.replyWithLocation(cb, bestFix);
          else cb.error("timeout", "no location fix", null);
        }
        return;
      }
      default: {
        MainActivity self = (MainActivity) target;
        ArrayList uris = items;
        ResultCallback cb = callback;
        Handler mainHandler = (Handler) service;
        // mkdirs also succeeds silently when the directory already exists, and its result is not
        // checked.
        File outDir = new File(self.getFilesDir(), "mine");
        outDir.mkdirs();
        ArrayList paths = new ArrayList();
        for (Object o : uris) {
          Uri uri = (Uri) o;
          String s;
          try {
            // An image that fails to compress is skipped, so the list can be shorter than the
            // input, or empty.
            s = self.compressImageToFile(uri, outDir);
          } catch (Throwable t) {
            s = null;
          }
          if (s != null) paths.add(s);
        }
        // Posting through the handler makes the callback run on the handler's thread, not on this
        // background thread.
        mainHandler.post(new DispatchRunnable(0, cb, paths));
      }
    }
  }
}
