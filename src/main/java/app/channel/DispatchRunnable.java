/*
 * One Runnable type for several posted actions, chosen by kind, with the two Object fields cast to
 * whatever that kind expects. Kinds 0 and 1 pass a value to a ResultCallback. Kind 2 runs a
 * TaskResult's action, stores the result on its TaskNode and signals completion. Any other kind,
 * under the pool's lock, moves a node from pending to active, removes its stored result unless
 * that result's link is still active, and then reschedules the node and every node that was
 * already active.
 */
package app.channel;

import tasks.TaskLink;
import tasks.TaskNode;
import tasks.TaskPool;
import tasks.TaskResult;

import callback.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runnable for several small posted actions, selected by kind: kinds 0 and 1
 * deliver a result to a callback, kind 2 completes a task node, any other kind
 * reschedules a node and the previously active nodes of a pool.
 */
public final class DispatchRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public DispatchRunnable(int kind, Object first, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }
  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        ResultCallback cb = (ResultCallback) first;
        ArrayList paths = (ArrayList) second;
        cb.success(paths);
        return;
      }
      case 1: {
        ResultCallback cb = (ResultCallback) first;
        Object value = second;
        cb.success(value);
        return;
      }
      case 2: {
        TaskNode node = (TaskNode) first;
        TaskResult info = (TaskResult) second;
        // The action runs before the result is stored, so onComplete sees the node with its result
        // set only after the action has finished.
        info.action.run();
        node.result = info;
        node.onComplete.run();
        return;
      }
      default: {
        TaskPool pool = (TaskPool) first;
        TaskNode node = (TaskNode) second;
        synchronized (pool) {
          // The copy is taken before the node is added, so the loop below reschedules only the
          // nodes that were already active. The node itself is scheduled once on its own unless it
          // was already in the set.
          HashSet active = new HashSet(pool.active);
          pool.pending.remove(node);
          pool.active.add(node);
          TaskResult result = node.result;
          TaskLink link = null;
          if (result != null) link = result.link;
          boolean cleanup;
          // With no result or no link, cleanup stays false and the entry for the result's key is
          // dropped from pool.results.
          if (link != null) cleanup = link.flags.isActive();
          else cleanup = false;
          if (!cleanup) {
            result = node.result;
            Object key = result != null ? result.key() : null;
            // A null key skips the removal, so a node without a result or without a key leaves the
            // map untouched.
            if (key != null) {
              HashMap map = pool.results;
              result = node.result;
              map.remove(result != null ? result.key() : null);
            }
          }
          pool.schedule(node);
          Iterator it = active.iterator();
          while (it.hasNext()) {
            Object rv = it.next();
            pool.schedule((TaskNode) rv);
          }
          return;
        }
      }
    }
  }
}
