/*
 * Pairs a completion action, fixed at construction, with a result that stays null until it is
 * assigned.
 */
package tasks;

/**
 * A scheduled task: its result, once it has one, and what runs when it completes.
 */
public final class TaskNode {
  public TaskResult result;
  public final Runnable onComplete;
  public TaskNode(Runnable onComplete) {
    this.onComplete = onComplete;
  }
}
