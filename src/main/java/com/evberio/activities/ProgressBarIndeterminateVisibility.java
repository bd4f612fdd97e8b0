/*
 * Lets a caller show or hide an indeterminate progress indicator through one boolean.
 */
package com.evberio.activities;

public interface ProgressBarIndeterminateVisibility {
  void setProgressBarIndeterminateVisibility(boolean visible);
}
