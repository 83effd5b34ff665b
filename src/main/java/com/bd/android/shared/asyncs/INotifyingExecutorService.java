/*
 * Makes an ExecutorService return INotifyingFuture from every submit overload and become usable in
 * try-with-resources, where close calls ExecutorUtils.shutdownAndWait on itself.
 */
package com.bd.android.shared.asyncs;

import executors.ExecutorUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public interface INotifyingExecutorService extends ExecutorService, AutoCloseable
{

	@Override
	default public void close()
	{
		ExecutorUtils.shutdownAndWait(this);
	}

	@Override
	<T> INotifyingFuture<T> submit(Runnable task, T result);

	@Override
	<T> INotifyingFuture<T> submit(Callable<T> task);

	@Override
	INotifyingFuture<Void> submit(Runnable task);

}
