/*
 * Extends HashMap keyed by CLSCompoundKey, so callers can get, put, remove and test with the two
 * key parts directly, each call building a fresh key through key(). Mappings can also be seen as
 * CLSCompoundEntry objects: CLSEntryIterator wraps the map's own entry iterator and makes a new
 * entry per step, and CLSEntrySet is a Set view whose methods read and write the enclosing map.
 * The static equals compares two values, treating null as equal only to null.
 */
package com.calrolia.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Map implementation that uses a compound key.
 *
 * @param K The first key part type.
 * @param L The second key part type.
 * @param V The value's data type.
 */
public class CLSCompoundMap<K, L, V> extends HashMap<CLSCompoundKey<K, L>, V>
{
	public CLSCompoundMap(Map<CLSCompoundKey<K, L>, V> initialValues)
	{
		super(initialValues);
	}
	
	public CLSCompoundMap() {	}
	
	public V get(K kp1, L kp2) { return get(key(kp1, kp2)); }
	public V put(K kp1, L kp2, V value) { return put(key(kp1, kp2), value); }
	public V removeKey(K kp1, L kp2) { return remove(key(kp1, kp2)); }
	
	public boolean containsKey(K kp1, L kp2) { return containsKey(key(kp1, kp2)); }

	/**
	 * @return An iterator over the keys contained in this map.  The return type
	 * is an iterator over <code>CLSCompoundKey&lt;K, L&gt;</code> objects.
	 */
	public Iterator<CLSCompoundKey<K, L>> keyIterator() {	return keySet().iterator(); }
	
	public Iterator<V> valueIterator() { return values().iterator(); }

	public Iterator<CLSCompoundEntry<K, L, V>> entryIterator() { return new CLSEntryIterator(); }


	/**
	 * Holds one mapping in final fields; its type parameters are separate from the map's, so the
	 * first constructor casts the key parts and value without any check.
	 */
	public class CLSCompoundEntry<A, B, C>
	{
		public final A kp1;
		public final B kp2;
		public final C value;
		
		@SuppressWarnings("unchecked")
		public CLSCompoundEntry(CLSCompoundKey<K, L> kp, V val)
		{
			kp1 = (A)kp.firstKeyPart;
			kp2 = (B)kp.secondKeyPart;
			value = (C)val;
		}
		
		public CLSCompoundEntry(A kp1, B kp2, C value)
		{
			this.kp1 = kp1;
			this.kp2 = kp2;
			this.value = value;
		}
		
		@SuppressWarnings("unchecked")
		public CLSCompoundEntry(Map.Entry<? extends CLSCompoundKey<K, L>, ? extends V> entry)
		{
			this((A)entry.getKey().getFirstPart(),
				 (B)entry.getKey().getSecondPart(),
				 (C)entry.getValue());
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object obj)
		{
			if (obj==null || !(obj instanceof CLSCompoundEntry))
				return false;
			else
			{
				CLSCompoundEntry cpe = (CLSCompoundEntry)obj;
				return CLSCompoundMap.equals(kp1, cpe.kp1) &&
					   CLSCompoundMap.equals(kp2, cpe.kp2) &&
					   CLSCompoundMap.equals(value, cpe.value);
			}
		}
		
		@Override
		public int hashCode()
		{
			// Value hash plus the XOR of the key-part hashes; XOR makes (a, b) and (b, a) hash
			// alike, and equals then separates them.
			return Objects.hashCode(value)+(Objects.hashCode(kp1)^Objects.hashCode(kp2));
		}
		
		@Override
		public String toString()
		{
			return "[ (" + kp1 + ", " + kp2 + ") => " + value + " ]";
		}
	}
	
	public class CLSEntrySet implements Set<CLSCompoundEntry<K, L, V>>
	{
		public boolean add(CLSCompoundEntry<K, L, V> entry)
		{
			// An entry whose key is present with an equal value gives false; a present key with
			// another value is overwritten by put and gives true.
			if (contains(entry))
				return false;
			else
			{
				put(entry.kp1, entry.kp2, entry.value);
				return true;
			}
		}
		
		public boolean addAll(Collection<? extends CLSCompoundEntry<K, L, V>> entries)
		{
			boolean bSuccess = true;
			for (CLSCompoundEntry<K, L, V> entry : entries)
				bSuccess |= add(entry);
			
			return bSuccess;
		}
		
		public void clear() { CLSCompoundMap.this.clear(); }
		
		public boolean contains(CLSCompoundEntry<K, L, V> entry)
		{
			// Both key and value must match: a key mapped to a different value is not contained.
			return containsKey(entry.kp1, entry.kp2) && CLSCompoundMap.equals(get(entry.kp1, entry.kp2), entry.value);
		}
		
		public boolean contains(Object entry)
		{
			if (entry instanceof CLSCompoundEntry)
				return contains((CLSCompoundEntry)entry);
			else
				return false;
		}
		
		public boolean containsAll(Collection<?> entries)
		{
			for (Object entry : entries)
			{
				if (entry instanceof CLSCompoundEntry)
				{
					if (!contains((CLSCompoundEntry)entry))
						return false;
				}
				else
					return false;
			}
			
			return true;
		}
		
		public boolean isEmpty() { return CLSCompoundMap.this.isEmpty(); }
		
		public Iterator<CLSCompoundEntry<K, L, V>> iterator()
		{
			return new CLSEntryIterator();
		}
		
		public boolean remove(CLSCompoundEntry<K, L, V> entry)
		{
			// Removal goes by the key parts only; the entry's value is not compared.
			return CLSCompoundMap.this.removeKey(entry.kp1, entry.kp2)!=null;
		}
		
		public boolean remove(Object entry)
		{
			if (entry instanceof CLSCompoundEntry)
				return remove((CLSCompoundEntry)entry);
			else
				return false;
		}
		
		public boolean removeAll(Collection<?> entries)
		{
			boolean bSuccess = true;
			for (Object entry : entries)
			{
				if (entry instanceof CLSCompoundEntry)
					bSuccess |= remove((CLSCompoundEntry)entry);
				else
					bSuccess = false;
			}
			return bSuccess;
		}
		
		public boolean retainAll(Collection<?> remainingEntries)
		{
			// Copies the current entries, read through this set's iterator, into a HashSet, drops
			// those found in the argument, and removes what is left from the map by key.
			Set<CLSCompoundEntry<K, L, V>> removedEntries = new HashSet<CLSCompoundEntry<K, L, V>>(this);
			removedEntries.removeAll(remainingEntries);
			boolean bSuccess = true;
			for (CLSCompoundEntry<K, L, V> entry : removedEntries)
				bSuccess |= remove(entry);
			
			return bSuccess;
		}
		
		public int size() { return CLSCompoundMap.this.size(); }
		
		@SuppressWarnings("unchecked")
		public CLSCompoundEntry[] toTypedArray()
		{
			// The array is sized from size() and filled from the map's entry set, one element per
			// mapping.
			CLSCompoundEntry[] entries = new CLSCompoundEntry[size()];
			int count = 0;
			
			for (Map.Entry<CLSCompoundKey<K, L>, V> entry : CLSCompoundMap.this.entrySet())
				entries[count++] = new CLSCompoundEntry(entry);
			
			return entries;
		}
		
		@SuppressWarnings("unchecked")
		public Object[] toArray() { return (Object[])toTypedArray(); }
		
		@SuppressWarnings("unchecked")
		public <T> T[] toArray(T[] target) { return (T[])toTypedArray(); }
		
		protected Set<CLSCompoundKey<K, L>> getKeySet() { return CLSCompoundMap.this.keySet(); }

		protected Set<Map.Entry<CLSCompoundKey<K, L>, V>> getEntrySet() { return CLSCompoundMap.this.entrySet(); }
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj==null || !(obj instanceof Set))
				return false;
			else
			{
				@SuppressWarnings("unchecked")
				Set<CLSCompoundEntry<K, L, V>> other = (Set<CLSCompoundEntry<K, L, V>>)obj;
				// Equal sizes plus every element of the other set being found here; any element
				// that is not a CLSCompoundEntry makes containsAll false.
				if (this.size()!=other.size())
					return false;
				else
					return containsAll(other);
			}
		}
		
		@Override
		public int hashCode()
		{
			// Since order of elements isn't important, should we include any particular key
			// value in the hashcode summation?
			// A constant hash stays consistent with the order-independent equals.
			return 5;
		}
	}

	public class CLSEntryIterator implements Iterator<CLSCompoundEntry<K, L, V>>
	{
		private Iterator<Map.Entry<CLSCompoundKey<K, L>, V>> impl = null;
		
		public CLSEntryIterator() {
			// The map's iterator is taken once here; remove through it deletes the mapping from
			// the map.
			impl = CLSCompoundMap.this.entrySet().iterator();
		}
		
		public boolean hasNext() { return impl.hasNext(); }
		
		public CLSCompoundEntry<K, L, V> next()
		{
			Map.Entry<CLSCompoundKey<K, L>, V> entryImpl = impl.next();
			// Each call builds a new entry from the current mapping, so a later put does not
			// change entries already returned.
			return new CLSCompoundEntry<K, L, V>(entryImpl.getKey(), entryImpl.getValue());
		}
		
		public void remove() { impl.remove(); }
	}
	
	
	/**
	 * A new key object per call; lookups still work because CLSCompoundKey compares by its parts,
	 * not by identity.
	 */
	protected CLSCompoundKey<K, L> key(K kp1, L kp2)
	{
		return new CLSCompoundKey<K, L>(kp1, kp2);
	}
	
	public static boolean equals(Object a, Object b)
	{
		// For example, equals(null, null) is true, equals(1, null) is false, and otherwise the
		// first object's equals decides.
		if (a==null)
			return b==null;
		else if (b==null)
			return false;
		else
			return a.equals(b);
	}
}
