/*
 * Runs doInBackground on a worker thread and delivers the outcome on the main thread.
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute on the caller's
 * thread, stores the parameters and hands the FutureTask to an executor. When the future ends,
 * done() collects the result, and postResult posts onPostExecute or onCancelled to the main
 * looper, after which the status is FINISHED. The cancelled flag, not the future's own state,
 * decides which of the two runs.
 */
package com.melbera.camera.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's copy of android.os.AsyncTask with its own executors: one thread for database and
 * media-store reads, two threads for heavier loads. execute() runs on the dual executor.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * The single thread runs its tasks one after another in submission order; the dual pool runs
     * at most two at once.
     */
    public static final Executor DATABASE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor(newFactory("AsyncTask-db"));
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, newFactory("AsyncTask-dual"));

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static Handler mainHandler;

    private final FutureTask<Result> future;
    private Params[] params;
    /**
     * Volatile because it is written on the caller's thread and on the main thread and may be read
     * from any thread.
     */
    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AsyncTask() {
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the result stays null and is still posted.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // Thrown on the worker thread before postResult, so neither onPostExecute nor
                    // onCancelled runs when doInBackground throws.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // reported through onCancelled
                }
                postResult(result);
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first so that a result already computed but not yet delivered goes to
        // onCancelled, even when future.cancel returns false because the future had finished.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DUAL_THREAD_EXECUTOR, params);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;
        onPreExecute();
        // Stored before the future is handed over, so the worker's call() sees them.
        this.params = params;
        executor.execute(future);
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            // Skipped once cancelled. Otherwise the values reach onProgressUpdate later on the
            // main thread, in posting order.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postResult(final Result result) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                status = Status.FINISHED;
            }
        });
    }

    /**
     * One main-looper Handler, shared by every task and created on first use under the class lock.
     */
    private static synchronized Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static ThreadFactory newFactory(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 for each executor, for example AsyncTask-dual #1 and
                // #2.
                return new Thread(r, name + " #" + count.getAndIncrement());
            }
        };
    }
}
