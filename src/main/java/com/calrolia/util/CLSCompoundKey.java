/*
 * Pairs two values, either of which may be null, into one key whose hash and equality combine both
 * parts, so it can key hash maps such as CLSCompoundMap.
 */
package com.calrolia.util;

/**
 * Represents a composite key, comprised of 2 sub-keys.
 * 
 * @param A The first sub-key type.
 * @param B The second sub-key type.
 */
public class CLSCompoundKey<A, B>
{
	protected A firstKeyPart; 
	protected B secondKeyPart;
	
	public CLSCompoundKey(A firstKeyPart, B secondKeyPart)
	{
		this.firstKeyPart = firstKeyPart;
		this.secondKeyPart = secondKeyPart;
	}
	
	public A getFirstPart() { return firstKeyPart; }
	public B getSecondPart() { return secondKeyPart; }
	
	@Override
	public int hashCode()
	{
		// Summing makes swapped parts such as (a, b) and (b, a) hash alike, but equals still tells
		// them apart because it compares the parts position by position.
		return (firstKeyPart==null ? 0 : firstKeyPart.hashCode()) +
			   (secondKeyPart==null ? 0 : secondKeyPart.hashCode());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj)
	{
		if (obj==null || !(obj instanceof CLSCompoundKey))
			return false;
		else
		{
			CLSCompoundKey other = (CLSCompoundKey)obj;
			if (firstKeyPart!=null) { if (!firstKeyPart.equals(other.firstKeyPart)) return false; }
			else if (other.firstKeyPart!=null) return false;
			
			if (secondKeyPart!=null) { if (!secondKeyPart.equals(other.secondKeyPart)) return false; }
			else if (other.secondKeyPart!=null) return false;
			
			return true;
		}
	}
}
