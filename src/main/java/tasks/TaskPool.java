/*
 * Keeps node sets and keyed results in plain hash collections, and for a node that has a result
 * runs a DispatchRunnable directly on the calling thread.
 */
package tasks;

import app.channel.DispatchRunnable;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Pending and active task nodes and the results kept by key.
 */
public final class TaskPool {
  public final HashSet<TaskNode> pending = new HashSet<>();
  public final HashSet<TaskNode> active = new HashSet<>();
  public final HashMap<Object, TaskResult> results = new HashMap<>();

  /** Completes a node that has a result. */
  public final void schedule(TaskNode node) {
    // A node without a result is left alone, and nothing is queued for later.
    if (node.result != null) new DispatchRunnable(2, node, node.result).run();
  }
}
