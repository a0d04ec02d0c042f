package com.fenlerel.tasks;

import com.fenlerel.threads.SimpleAsyncTask;

/**
 * A task with a result and no input: the name some callers use for SimpleAsyncTask
 * (runInBackground works off the main thread, and its result reaches onPostExecute on the main
 * thread).
 */
public abstract class ResultTask extends SimpleAsyncTask {
}
