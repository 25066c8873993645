/*
 * A location listener that answers a one-shot location request with the first update it receives.
 * It shares the done flag with the fallback task and with the consumer of the current-location
 * request, so only one reply is sent, and it removes the fallback once it has replied.
 */
package app.channel;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;

import callback.ResultCallback;
import com.solmevex.poza_plus.MainActivity;
import kotlin.jvm.internal.Ref;

/**
 * Replies with the first location update, cancelling the pending fallback task.
 */
public final class SingleLocationListener implements LocationListener {
  public final Ref.BooleanRef done;
  public final Handler handler;
  public final LastLocationTask timeout;
  public final ResultCallback cb;
  public SingleLocationListener(Ref.BooleanRef done, Handler handler, LastLocationTask timeout, MainActivity activity, ResultCallback cb) {
    this.done = done;
    this.handler = handler;
    this.timeout = timeout;
    this.cb = cb;
  }
  @Override
  public final void onLocationChanged(Location l) {
    // Later updates, or any update that arrives after another path has replied, are ignored.
    if (done.element) return;
    done.element = true;
    // Cancelling the fallback keeps it from running and finding the flag already set.
    handler.removeCallbacks(timeout);
    MainActivity.replyWithLocation(cb, l);
  }
}
