package com.calrolia.util;

/**
 * Holds one value that a method sets for its caller, like an out-parameter.
 * 
 * @param T The type of the value held.
 */
public class CLSRefPtr<T>
{
	private T value;
	
	public CLSRefPtr()
	{
	}
	
	public void set(T value)
	{
		this.value = value;
	}
	
	public T get()
	{
		return value;
	}
}
