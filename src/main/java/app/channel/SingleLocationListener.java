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
  public final Ref.BooleanRef state;
  public final Handler handler;
  public final LastLocationTask runnable;
  public final ResultCallback cb;
  public SingleLocationListener(Ref.BooleanRef state, Handler handler, LastLocationTask runnable, MainActivity activity, ResultCallback cb) {
    this.state = state;
    this.handler = handler;
    this.runnable = runnable;
    this.cb = cb;
  }
  @Override
  public final void onLocationChanged(Location l) {
    if (state.element) return;
    state.element = true;
    handler.removeCallbacks(runnable);
    MainActivity.replyWithLocation(cb, l);
  }
}
