/*
 * Wraps a FutureTask so that its outcome reaches one listener exactly once, as a value plus a
 * code. When the task finishes, done() notifies if a listener is already set. If a listener is set
 * after the task has finished, setListener notifies right away through runWhenDone. The executed
 * flag lets only the first of these two paths deliver. When a Looper is given, the callback is
 * posted to that looper's thread; otherwise it runs on whichever thread finished the task or set
 * the listener.
 */
package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotifyingFuture<V> extends FutureTask<V> implements INotifyingFuture<V>
{

	/**
	 * volatile so that a listener set on one thread is seen by done() running on the worker
	 * thread.
	 */
	private volatile IFutureListener<V> listener = null;
	private Looper delegateLooper = null;

	/**
	 * Flipped once by notifyListenerOnce, so only the first notification is delivered.
	 */
	private final AtomicBoolean executed = new AtomicBoolean();

	public static class ListenerNotifier<V> implements Runnable
	{
		public final RunnableFuture<V> future;
		public final IFutureListener<V> listener;

		public ListenerNotifier(RunnableFuture<V> future, IFutureListener<V> listener)
		{
			this.future = future;
			this.listener = listener;
		}

		@Override
		public void run()
		{
			NotifyingFuture.notifyObservers(listener, future);
		}
	}

	public static <V> void notifyObservers(IFutureListener<V> listener, RunnableFuture<V> future)
	{
		callObservers(listener, future);
	}

	// result codes: 0 = ok, 1 = exception, 2 = cancelled
	private static <V> void callObservers(IFutureListener<V> listener, RunnableFuture<V> future)
	{
		// A cancelled task reports code 2 without calling get(), which would throw
		// CancellationException.
		if (future.isCancelled())
			listener.onResult(null, 2);
		else
			try
			{
				// Called only after the task is done, so get() returns at once; a failure inside
				// the task surfaces as ExecutionException and is reported as code 1.
				V res = future.get();
				listener.onResult(res, 0);
			}
			catch (final InterruptedException | ExecutionException e)
			{
				listener.onResult(null, 1);
			}
	}

	@Override
	public void done()
	{
		if (listener == null)
			return;
		notifyListenerOnce();
	}

	public void notifyListener()
	{
		if (delegateLooper != null)
			new Handler(delegateLooper).post(new ListenerNotifier<V>(this.delegateFuture(), listener));
		else
			callObservers(listener, this);
	}

	public void notifyListenerOnce()
	{
		// getAndSet is atomic, so if done() and a late setListener race, only one of them
		// notifies.
		boolean alreadyExecuted = executed.getAndSet(true);
		if (!alreadyExecuted)
			notifyListener();
	}

	public void runWhenDone()
	{
		if (isDone())
			notifyListenerOnce();
	}

	/**
	 * The notification callbacks are executed on the delegateLooper thread.
	 */
	@Override
	public void setListener(IFutureListener<V> listener, Looper delegateLooper)
	{
		// The looper is stored before the listener so that an immediate notification from
		// runWhenDone already posts to it.
		this.delegateLooper = delegateLooper;
		this.setListener(listener);
	}

	@Override
	public void setListener(IFutureListener<V> listener)
	{
		this.listener = listener;
		runWhenDone();
	}

	public NotifyingFuture(Callable<V> callable)
	{
		super(callable);
	}

	public NotifyingFuture(Runnable runnable, V result)
	{
		super(runnable, result);
	}

	public RunnableFuture<V> delegateFuture()
	{
		return this;
	}

}
