package app.channel;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends heading, accuracy and upright state at most every 50 ms while the
 * event sink is still active.
 */
public final class OrientationListener implements SensorEventListener {
  public final i0.m state;
  public final float[] rotationMatrix;
  public final float[] remappedMatrix;
  public final float[] orientationAngles;
  public final float declination;
  public final R.f_2 callback;
  public final i0.l_2 accuracy;
  public OrientationListener(i0.m state, float[] rotationMatrix, float[] remappedMatrix, float[] orientationAngles, float declination, R.f_2 callback, i0.l_2 accuracy) {
    this.state = state;
    this.rotationMatrix = rotationMatrix;
    this.remappedMatrix = remappedMatrix;
    this.orientationAngles = orientationAngles;
    this.declination = declination;
    this.callback = callback;
    this.accuracy = accuracy;
  }
  @Override
  public final void onAccuracyChanged(Sensor s, int acc) {
    accuracy.c = acc;
  }
  @Override
  public final void onSensorChanged(SensorEvent e) {
    long now = System.currentTimeMillis();
    if (now - state.c < 50L) return;
    state.c = now;
    float[] v = e.values;
    SensorManager.getRotationMatrixFromVector(rotationMatrix, v);
    // upright when the z-z term of the rotation matrix is small
    boolean upright = Math.abs(rotationMatrix[8]) < 0.7f;
    if (upright) SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
    else System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9);
    SensorManager.getOrientation(remappedMatrix, orientationAngles);
    double az = (Math.toDegrees((double) orientationAngles[0]) + (double) declination + 360.0d) % 360.0d;
    X.b_2[] pairs = new X.b_2[] {
        new X.b_2("heading", Double.valueOf(az)),
        new X.b_2("accuracy", accuracy.c),
        new X.b_2("upright", upright)};
    Map map = Y.p_2.N(pairs);
    R.f_2 sink = callback;
    G.b_2 handler = sink.b;
    if (!sink.a.get() && ((AtomicReference) handler.d).get() == sink) {
      G.b_2 channel = (G.b_2) handler.e;
      ((R.e_2) channel.c).c((String) channel.d, ((R.k_2) channel.e).d(map));
    }
  }
}
