/*
 * Marks the start and end of work, each call taking an arbitrary object.
 */
package com.evberio.activities;

public interface ProgressMonitor {
  void startWork(Object object);
  void stopWork(Object object);
}
