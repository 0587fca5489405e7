package com.calrolia.util;

/**
 * <p>This represents a lazy box value that will be fetched in another thread. The idea here is
 * that if you have a value you'd like to obtain but you don't want your thread to be delayed while
 * the value is being fetched, you can utilize this lazy object.</p>
 */
public abstract class CLSLazyValue<T>
{
	private T value;
	/**
	 * The fetch is posted while fields are initialised, so it may start before a subclass
	 * constructor has finished.
	 */
	private final CLSInvoker.InvocationNotifier<T> notifier =
		CLSInvoker.invoke(new CLSInvoker.Invocable<T>()
		{
			@Override
			public T invoke()
			{
				value = fetch();
				return value;
			}
		});
	public T get()
	{
		try
		{
			return notifier.waitForValue();
		}
		catch(Exception e)
		{
			// On interrupt or failure this returns whatever fetch stored, which is null if fetch
			// never completed.
			return value;
		}
	}
	public abstract T fetch();
}
