/*
 * Consumer for a one-shot current-location request. It replies at most once through the shared
 * done flag and cancels the fallback task that would otherwise reply with a last-known location. A
 * null location ends the request with a timeout error.
 */
package app.channel;

import android.location.Location;
import android.os.Handler;

import callback.ResultCallback;
import com.solmevex.poza_plus.MainActivity;

import java.util.function.Consumer;
import kotlin.jvm.internal.Ref;

/**
 * Receives the result of a current-location request and replies once,
 * cancelling the pending fallback task.
 */
public final class LocationConsumer implements Consumer {
  public final Ref.BooleanRef done;
  public final Handler handler;
  public final LastLocationTask timeout;
  public final ResultCallback cb;
  public LocationConsumer(Ref.BooleanRef done, Handler handler, LastLocationTask timeout, MainActivity activity, ResultCallback cb) {
    this.done = done;
    this.handler = handler;
    this.timeout = timeout;
    this.cb = cb;
  }
  @Override
  public final void accept(Object it) {
    Location loc = (Location) it;
    // The flag is shared with the fallback task, so a result that arrives after the fallback has
    // run is dropped.
    if (done.element) return;
    done.element = true;
    // Removing the posted fallback keeps it from running later.
    handler.removeCallbacks(timeout);
    if (loc != null) MainActivity.replyWithLocation(cb, loc);
    else cb.error("timeout", "no location fix", null);
  }
}
