/*
 * Holds one volatile flag, so a change is seen by every thread that reads isActive.
 */
package tasks;

/**
 * Flags of a task link; an active link keeps its node's result when the node is rescheduled.
 */
public final class TaskFlags {
  public volatile boolean active;
  public final boolean isActive() {
    return active;
  }
}
