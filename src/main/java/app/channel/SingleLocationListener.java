package app.channel;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;

import com.solmevex.poza_plus.MainActivity;

/**
 * Replies with the first location update, cancelling the pending fallback task.
 */
public final class SingleLocationListener implements LocationListener {
  public final i0.k_2 state;
  public final Handler handler;
  public final LastLocationTask runnable;
  public final Q.k_2 cb;
  public SingleLocationListener(i0.k_2 state, Handler handler, LastLocationTask runnable, MainActivity activity, Q.k_2 cb) {
    this.state = state;
    this.handler = handler;
    this.runnable = runnable;
    this.cb = cb;
  }
  @Override
  public final void onLocationChanged(Location l) {
    int instance = MainActivity.INSTANCE;
    if (state.c) return;
    state.c = true;
    handler.removeCallbacks(runnable);
    MainActivity.replyWithLocation(cb, l);
  }
}
