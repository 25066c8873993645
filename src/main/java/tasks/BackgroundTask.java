/*
 * Runs a function and delivers its outcome on the given handler's thread: a DispatchRunnable
 * carrying the callback and the value, or an error with the code "error".
 */
package tasks;

import android.os.Handler;

import app.channel.DispatchRunnable;
import callback.ResultCallback;

import kotlin.jvm.functions.Function0;

/**
 * Runs a task off the main thread and posts its value, or the message of what it threw,
 * to the callback through the main-thread handler.
 */
public final class BackgroundTask implements Runnable {
  public final Function0<?> task;
  public final Handler handler;
  public final ResultCallback cb;
  public final int kind;
  public BackgroundTask(Function0<?> task, Handler handler, ResultCallback cb, int kind) {
    this.task = task;
    this.handler = handler;
    this.cb = cb;
    this.kind = kind;
  }
  @Override
  public final void run() {
    Object value;
    try {
      value = task.invoke();
    } catch (Throwable e) {
      // Catching Throwable turns errors as well as exceptions into this answer; getMessage may be
      // null, and it is passed on as it is.
      handler.post(() -> cb.error("error", e.getMessage(), null));
      return;
    }
    handler.post(new DispatchRunnable(1, cb, value));
  }
}
