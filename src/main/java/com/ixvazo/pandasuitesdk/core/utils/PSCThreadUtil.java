/*
 * Dispatches runnables to a shared scheduled thread pool, the AsyncTask serial executor or the
 * main thread. The UI thread is whichever thread first loads this class, and the Handler binds to
 * that thread's looper. So the first use, such as the empty init, must come from the main thread.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PSCThreadUtil {

	private static final ScheduledExecutorService backgroundExecutor;
	private static final Handler mainHandler;
	private static final WeakReference<Thread> uiThreadRef;

	static {
		mainHandler = new Handler();
		// The pool has one thread per processor. From API 21, cancelled scheduled tasks leave the
		// queue at once, and the wrapper stops callers from reconfiguring the pool.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
			executor.setRemoveOnCancelPolicy(true);
		backgroundExecutor = Executors.unconfigurableScheduledExecutorService(executor);
		uiThreadRef = new WeakReference<>(Thread.currentThread());
	}

	public static boolean isUiThread() {
		return isUiThread(Thread.currentThread());
	}

	public static boolean isUiThread(Thread thread) {
		return uiThreadRef.get() == thread;
	}

	@MainThread
	public static void init(Context context){

	}

	/**
	 * Runs inline when already off the UI thread, so the caller blocks until it finishes; only
	 * calls from the UI thread are queued.
	 */
	public static void runOnBackgroundThread(@NonNull Runnable r) {
		if (!isUiThread()) {
			r.run();
		} else {
			backgroundExecutor.execute(r);
		}
	}

	/**
	 * Delayed variants always queue, even when called from the target thread.
	 */
	public static ScheduledFuture<?> runOnBackgroundThread(@NonNull Runnable r, long time) {
		return backgroundExecutor.schedule(r, time, TimeUnit.MILLISECONDS);
	}

	public static void runOnNewBackgroundThread(@NonNull Runnable r) {
		backgroundExecutor.execute(r);
	}

	public static void runOnUiThread(@NonNull Runnable r) {
		if (isUiThread()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	public static void runOnUiThread(@NonNull Runnable r, long time) {
		mainHandler.postDelayed(r, time);
	}

	/**
	 * Tasks here run one at a time in submission order, unlike tasks on the pool.
	 */
	public static void runSeriallyOnBackgroundThread(@NonNull Runnable r) {
		AsyncTask.SERIAL_EXECUTOR.execute(r);
	}

}
