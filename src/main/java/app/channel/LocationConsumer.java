package app.channel;

import android.location.Location;
import android.os.Handler;

import com.solmevex.poza_plus.MainActivity;

import java.util.function.Consumer;

/**
 * Receives the result of a current-location request and replies once,
 * cancelling the pending fallback task.
 */
public final class LocationConsumer implements Consumer {
  public final i0.k_2 state;
  public final Handler handler;
  public final LastLocationTask runnable;
  public final Q.k_2 cb;
  public LocationConsumer(i0.k_2 state, Handler handler, LastLocationTask runnable, MainActivity activity, Q.k_2 cb) {
    this.state = state;
    this.handler = handler;
    this.runnable = runnable;
    this.cb = cb;
  }
  @Override
  public final void accept(Object it) {
    Location loc = (Location) it;
    int instance = MainActivity.INSTANCE;
    if (state.c) return;
    state.c = true;
    handler.removeCallbacks(runnable);
    if (loc != null) MainActivity.replyWithLocation(cb, loc);
    else cb.a("timeout", "no location fix", null);
  }
}
