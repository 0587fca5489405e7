package com.calrolia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>The builder pattern facilitates the expressive declaration of key-value pairs within
 * the context of an expression, such as a method call argument. This builder implements
 * the chain construction pattern. Calling <code>map()</code> will return the associated
 * map.</p>
 * 
 * @param <K> type of key
 * @param <V> type of value
 */
public final class CLSMapBuilder<K,V>
{
	/**
	 * <p>Java implementation to use for maintaining optimized mappings. This implementation will support hashed,
	 * object-based keys. As a result, any objects used as keys in the map must support an appropriate implementation
	 * of the {@link Object#equals} and {@link Object#hashCode} methods.</p>
	 */
	private final Map<K,V> mappings;
	/**
	 * <p>Constructor which copies the given initial mappings.</p>
	 * 
	 * @param initialMappings initial mappings
	 */
	@SuppressWarnings("unchecked")
	public CLSMapBuilder(Map<K,V> initialMappings)
	{
		this();
		if(initialMappings != null)
			mappings.putAll(initialMappings);
	}
	/**
	 * <p>Constructor which takes type-mapped parameters. At present, only string keys are supported.</p>
	 * 
	 * @param args mapped parameters [format k1,v1,k2,v2,...,kn,vn]
	 */
	@SuppressWarnings("unchecked")
	public CLSMapBuilder(Object... args)
	{
		this();
		// Keys and values come in pairs. For example, ("a", 1, "b") has length 3 and is rejected.
		if(args.length % 2 != 0)
			throw new IllegalArgumentException("invalid varargs, must be divisible by two");
		for(int i=0; i < args.length; i+=2)
		{
			// Only keys are checked. Values are stored as given, null included.
			if(!(args[i] instanceof String))
				throw new IllegalArgumentException("vararg[" + i + "] was not a valid key because it was not a string, it was a " + args[i].getClass().getName());
			// A later duplicate key replaces the earlier value.
			mappings.put((K)args[i], (V)args[i+1]);
		}
	}
	/**
	 * Default constructor which starts with an empty mapping.
	 */
	@SuppressWarnings("unchecked")
	public CLSMapBuilder()
	{
		// Must stay a HashMap because table() casts to it.
		mappings = new HashMap<K,V>();
	}
	/**
	 * <p>Add a new key-value mapping to this builder. If the given key already exists, it will be overriden.</p>
	 * 
	 * @param key key
	 * @param value value
	 * @return this builder instance (for chaining)
	 */
	public CLSMapBuilder put(K key, V value)
	{
		mappings.put(key, value);
		return this;
	}
	/**
	 * <p>Add a new key-value mapping to this builder. If the given key already exists, it will be overriden.</p>
	 * 
	 * @param key key
	 * @param value value
	 * @return this builder instance (for chaining)
	 */
	public CLSMapBuilder add(K key, V value)
	{
		return put(key, value);
	}
	/**
	 * <p>Remove a mapping from this builder.</p>
	 * 
	 * @param key key
	 * @return this builder instance (for chaining)
	 */
	public CLSMapBuilder remove(K key)
	{
		mappings.remove(key);
		return this;
	}
	/**
	 * <p>Returns the mapping specified by this builder.</p>
	 * 
	 * @return Mapped type
	 */
	@SuppressWarnings("unchecked")
	public HashMap<K,V> table()
	{
		// Returns the live map, not a copy. Changes to it show up in this builder.
		return (HashMap<K,V>)mappings;
	}
	/**
	 * <p>Return the accumulated mappings.</p>
	 * 
	 * @return accumulated mappings
	 */
	public Map<K,V> map()
	{
		// The same live map as table().
		return mappings;
	}
	/** @return Internal map hash code. */
	@Override
	public int hashCode()
	{
		return mappings.hashCode();
	}
	/** @return True if the given object equals this one. */
	@Override
	public boolean equals(Object obj)
	{
		// Equal to any Map with the same entries, as well as to another builder with the same
		// entries.
		if(obj == null)
			return false;
		else if(obj instanceof Map<?, ?>)
			return mappings.equals(obj);
		else if(!(obj instanceof CLSMapBuilder<?,?>))
			return false;
		else//rely on internal mapping equivalence
			return mappings.equals(((CLSMapBuilder<?,?>)obj).mappings);
	}
	/** @see Object#toString() */
	@Override
	public String toString()
	{
		// Output looks like {[a=>1];[b=>2]}, with entry order following HashMap iteration.
		StringBuilder buf = new StringBuilder(123);
		buf.append('{');
		for(Map.Entry<K,V> entry:mappings.entrySet())
		{
			// A length above 1 means an entry has already been written after the opening '{'.
			if(buf.length() > 1)
				buf.append(';');
			buf.append('[');
			buf.append(entry.getKey());
			buf.append("=>");
			buf.append(entry.getValue());
			buf.append(']');
		}
		buf.append('}');
		return buf.toString();
	}
}
