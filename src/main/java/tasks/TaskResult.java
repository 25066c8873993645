/*
 * Bundles a completion action, its TaskLink and a lookup key, all fixed at construction; key()
 * returns the same key as the field.
 */
package tasks;

/**
 * The result of a task node: the action that completes it, its link and the key it is kept under.
 */
public final class TaskResult {
  public final Runnable action;
  public final TaskLink link;
  public final Object key;
  public TaskResult(Runnable action, TaskLink link, Object key) {
    this.action = action;
    this.link = link;
    this.key = key;
  }
  public final Object key() {
    return key;
  }
}
