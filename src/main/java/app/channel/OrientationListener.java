/*
 * A sensor listener that turns rotation-vector events into a map of heading, accuracy and upright
 * flag and sends it to an event sink. Events closer together than 50 ms are dropped. The time of
 * the last event and the matrix and angle arrays live outside the listener and are reused on every
 * event, and the accuracy from onAccuracyChanged is kept for the next reading.
 */
package app.channel;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import callback.EventSink;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Sends heading, accuracy and upright state at most every 50 ms while the
 * event sink is still active.
 */
public final class OrientationListener implements SensorEventListener {
  public final Ref.LongRef lastEventTime;
  /**
   * Must hold at least 9 elements, because index 8 is read and 9 elements are copied below.
   */
  public final float[] rotationMatrix;
  public final float[] remappedMatrix;
  public final float[] orientationAngles;
  public final float declination;
  public final EventSink callback;
  public final Ref.IntRef accuracy;
  public OrientationListener(Ref.LongRef lastEventTime, float[] rotationMatrix, float[] remappedMatrix, float[] orientationAngles, float declination, EventSink callback, Ref.IntRef accuracy) {
    this.lastEventTime = lastEventTime;
    this.rotationMatrix = rotationMatrix;
    this.remappedMatrix = remappedMatrix;
    this.orientationAngles = orientationAngles;
    this.declination = declination;
    this.callback = callback;
    this.accuracy = accuracy;
  }
  @Override
  public final void onAccuracyChanged(Sensor s, int acc) {
    accuracy.element = acc;
  }
  @Override
  public final void onSensorChanged(SensorEvent e) {
    long now = System.currentTimeMillis();
    // For example, after an event at 1000 ms, an event at 1030 ms is dropped and one at 1050 ms is
    // sent.
    if (now - lastEventTime.element < 50L) return;
    lastEventTime.element = now;
    SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values);
    // upright when the z-z term of the rotation matrix is small
    boolean upright = Math.abs(rotationMatrix[8]) < 0.7f;
    // When the device is upright, the axes are remapped so that its Z axis takes the place of Y
    // before the angles are computed; otherwise the matrix is used as it is.
    if (upright) SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
    else System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9);
    SensorManager.getOrientation(remappedMatrix, orientationAngles);
    // Adding 360 before the modulo keeps the result in the range 0 to 360: an azimuth of -30° with
    // a declination of 5 gives 335.
    double az = (Math.toDegrees(orientationAngles[0]) + declination + 360.0d) % 360.0d;
    callback.success(MapsKt.mapOf(
        new Pair<>("heading", az),
        new Pair<>("accuracy", accuracy.element),
        new Pair<>("upright", upright)));
  }
}
