/*
 * Ties a result to one TaskFlags instance, fixed at construction.
 */
package tasks;

/**
 * Links a task result to the flags that tell whether it is still in use.
 */
public final class TaskLink {
  public final TaskFlags flags;
  public TaskLink(TaskFlags flags) {
    this.flags = flags;
  }
}
