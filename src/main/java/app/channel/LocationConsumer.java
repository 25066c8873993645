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
  public final Ref.BooleanRef state;
  public final Handler handler;
  public final LastLocationTask runnable;
  public final ResultCallback cb;
  public LocationConsumer(Ref.BooleanRef state, Handler handler, LastLocationTask runnable, MainActivity activity, ResultCallback cb) {
    this.state = state;
    this.handler = handler;
    this.runnable = runnable;
    this.cb = cb;
  }
  @Override
  public final void accept(Object it) {
    Location loc = (Location) it;
    if (state.element) return;
    state.element = true;
    handler.removeCallbacks(runnable);
    if (loc != null) MainActivity.replyWithLocation(cb, loc);
    else cb.error("timeout", "no location fix", null);
  }
}
