/*
 * Wraps one long as a set of 64 flags indexed 0 to 63. set and clear change the flags in place and
 * return the same object so calls can be chained, while or, xor and copy build new objects.
 * Indices outside 0 to 63 are skipped by set and clear and read as false by check. equals also
 * accepts a boxed Long, Integer, Short or Byte, compared as a long.
 */
package com.calrolia.util;

/**
 * Convenience class for manipulating bit sets.
 */
public class CLSBitSet
{
	public static final short MAX_BIT_INDEX = 63;
	
	protected long flags;
	
	public CLSBitSet(long initialFlags)
	{
		flags = initialFlags;
	}
	
	public CLSBitSet() { }
	
	public boolean check(long bitIndex)
	{
		if (bitIndex<0 || bitIndex>MAX_BIT_INDEX)
			return false;
		
		long flag = CLSUtils.setBit(bitIndex);
		
		// The test passes only when every bit of the flag from CLSUtils.setBit is also set in
		// flags.
		return (flags & flag) == flag;
	}
	
	public CLSBitSet set(boolean bSetBit, int ... bitIndicies)
	{
		if (bitIndicies.length==0)
			return this;
		
		for (int i=0; i<bitIndicies.length; i++)
		{
			// Invalid indices are skipped without error, so set(true, 3, 70) sets bit 3 only.
			if (isValidIndex(bitIndicies[i]))
			{
				long flag = CLSUtils.setBit(bitIndicies[i]);
				if (bSetBit)
					flags |= flag;
				else
					flags &= ~flag;
			}
		}
		
		return this;
	}
	
	public CLSBitSet set(int ... bitIndicies)
	{
		return set(true, bitIndicies);
	}
	
	public CLSBitSet clear(int ... bitIndicies)
	{
		return set(false, bitIndicies);
	}
	
	/**
	 * @param bs
	 * @return If the specified BitSet is null, returns a copy
	 * of the current BitSet.  Otherwise, returns a new BitSet
	 * with a flags field that's the result of ORing the flags
	 * from this BitSet with the one provided.
	 */
	public CLSBitSet or(CLSBitSet bs)
	{
		if (bs==null)
			return copy();
		
		return new CLSBitSet(flags | bs.flags);
	}
	
	public CLSBitSet xor(CLSBitSet bs)
	{
		if (bs==null)
			return copy();
		
		return new CLSBitSet(flags ^ bs.flags);
	}
	
	
	public boolean isValidIndex(int bitIndex)
	{
		return bitIndex >= 0 && bitIndex <= MAX_BIT_INDEX;
	}
	
	public long getFlags()
	{
		return flags;
	}
	
	public long longValue()
	{
		return flags;
	}
	
	public int intValue()
	{
		// Keeps only the low 32 bits, so flags equal to 1L<<40 give 0; hashCode uses the same
		// cast.
		return (int)flags;
	}
	
	@Override
	public int hashCode()
	{
		return (int)flags;
	}
	
	public CLSBitSet copy()
	{
		return new CLSBitSet(flags);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj==null)
			return false;
		else if (obj instanceof CLSBitSet)
			return ((CLSBitSet)obj).flags==flags;
		else if (obj instanceof Long || obj instanceof Integer ||
				 obj instanceof Short || obj instanceof Byte)
		{
			return ((Number)obj).longValue()==flags;
		}
		else
			return false;
	}
	
	public String toBinaryString()
	{
		return "BitSet[BIN:" + Long.toBinaryString(flags) + "]";
	}
	
	public String toHexString()
	{
		return "BitSet[HEX:" + Long.toHexString(flags) + "]";
	}
	
	public String toString()
	{
		return "BitSet[DEC:" + flags + "]";
	}
	
	
	public static long getBitFlag(int bitIndex)
	{
		// Unlike set, no range check is made; Java uses only the low six bits of a long shift
		// distance, so index 64 gives 1 and 65 gives 2.
		return 1L<<bitIndex;
	}
}
