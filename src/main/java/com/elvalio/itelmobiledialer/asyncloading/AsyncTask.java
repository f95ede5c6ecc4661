/*
 * A task runs once: executeOnExecutor guards the start with mStarted, calls onPreExecute on the
 * calling thread, then hands mFuture to the executor. mFuture's callable runs doInBackground and
 * posts finish to the main-thread handler, which picks onCancelled or onPostExecute by mCancelled.
 * Its done hook posts finish(null) when cancel came before the callable ran. SERIAL_EXECUTOR
 * queues wrapped runnables and starts the next one on THREAD_POOL_EXECUTOR only when the previous
 * one ends, so tasks started with execute() never overlap.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Backport of android.os.AsyncTask with the same contract, plus DUAL_THREAD_EXECUTOR for image
 * loading: doInBackground runs on an executor, onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled run on the main thread. execute() runs tasks one after another.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

    private static final Executor SERIAL_EXECUTOR = new Executor() {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        public synchronized void execute(final Runnable r) {
            // Each runnable is wrapped so that its finally block schedules the next one, even when
            // the runnable throws.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A null active means nothing is running. Both methods lock the executor, so offer,
            // poll and active stay consistent.
            if (active == null)
                scheduleNext();
        }

        private synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null)
                THREAD_POOL_EXECUTOR.execute(active);
        }
    };

    /**
     * Bound to the main looper, so every callback posted here runs on the main thread, whatever
     * thread posts it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mStarted = new AtomicBoolean();
    /**
     * mInvoked tells done() whether the callable began. cancel() sets mCancelled before it cancels
     * the future, so finish sees the flag.
     */
    private final AtomicBoolean mInvoked = new AtomicBoolean();
    /**
     * Written in executeOnExecutor before the executor call, and read on the worker thread.
     */
    private volatile Params[] mParams;
    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        public Result call() {
            mInvoked.set(true);
            final Result result = doInBackground(mParams);
            // Posted even after a cancel; finish then routes the result to onCancelled(result)
            // instead of onPostExecute.
            sHandler.post(new Runnable() {
                public void run() {
                    finish(result);
                }
            });
            return result;
        }
    }) {
        @Override
        protected void done() {
            // a task cancelled before it ran still reports onCancelled
            if (!mInvoked.get()) {
                sHandler.post(new Runnable() {
                    public void run() {
                        finish(null);
                    }
                });
                return;
            }
            // get() surfaces an exception thrown by doInBackground, which is rethrown wrapped in a
            // RuntimeException on the executor thread.
            try {
                get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared when it threw.
                Thread.currentThread().interrupt();
            } catch (CancellationException e) {
                // the running call still posts its result
            } catch (ExecutionException e) {
                throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
            }
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * The default forwards to the no-argument onCancelled, so a subclass may override either one.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    private void finish(Result result) {
        if (isCancelled())
            onCancelled(result);
        else
            onPostExecute(result);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // compareAndSet makes a second execute throw, even when it comes from another thread.
        if (!mStarted.compareAndSet(false, true))
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        // Runs on the caller's thread before the work is queued, so it finishes before
        // doInBackground starts.
        onPreExecute();
        mParams = params;
        exec.execute(mFuture);
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        // Progress published after a cancel is dropped, but an update already posted still runs.
        if (!isCancelled())
            sHandler.post(new Runnable() {
                public void run() {
                    onProgressUpdate(values);
                }
            });
    }
}
