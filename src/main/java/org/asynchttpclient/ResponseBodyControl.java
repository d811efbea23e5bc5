package org.asynchttpclient;

import java.util.Objects;

/**
 * Lets a handler control how a response body is read: pause and resume reading, cancel the
 * response, or run a task.
 */
public interface ResponseBodyControl {

  /** Stop reading the response body until {@link #resume()} or {@link #cancel()}. */
  void suspend();

  /** Resume reading the response body after a {@link #suspend()}. */
  void resume();

  /** Cancel the response. */
  void cancel();

  /**
   * Run {@code task}. The default runs it inline on the calling thread; implementations may run it
   * elsewhere.
   */
  default void execute(Runnable task) {
    // A null task fails here with a NullPointerException naming "task", before anything is run.
    Objects.requireNonNull(task, "task");
    task.run();
  }
}
