/*
 * Runs a Runnable on an AsyncTask worker thread and logs any exception it throws instead of
 * passing it on.
 */
package im.fir.sdk.utils;

import android.os.AsyncTask;

final class RunnableTask extends AsyncTask {
  private final Runnable runnable;

  RunnableTask(Runnable runnable) {
    super();
    this.runnable = runnable;
  }

  private Void runTask() {
    try {
      runnable.run();
    } catch (Exception e) {
      Logger.logError("Error in FIR_SDK", e.getMessage());
    }

    return null;
  }

  @Override
  protected final void onCancelled() {
    super.onCancelled();
  }

  /**
   * params are ignored, and the result is always null.
   */
  protected final Object doInBackground(Object... params) {
    return this.runTask();
  }
}
