/*
 * Packs booleans and integers into a growable byte array bit by bit, most significant bit first.
 * The array converts to and from a letter string for SharedPreferences. Writers and readers share
 * one cursor: mPos is the byte and mMask indexes BYTE_MASK. Values must be read back in the order
 * and widths they were written, after ResetPos. Reads past the end yield false or zero bits
 * instead of failing.
 */
package com.telsafen.android.solitaires;

import android.content.SharedPreferences;

final class BitStack 
{
	private static final byte[] BYTE_MASK = {(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
	
	private byte[] mData;
	private int mPos;
	private int mMask;
	private static final int DATA_QUANTUM = 4096;
	
	BitStack ()
	{
		mMask = 0;
		mPos = 0;
		mData = new byte[DATA_QUANTUM];
	}
	
	BitStack (String str)
	{
		mMask = 0;
		mPos = 0;
		// Each byte is two characters, 'A' plus a nibble, high nibble first; an odd trailing
		// character is ignored.
		mData = new byte[str.length()/2];
		
		for (int i=0; i<mData.length; i++)
		{
			int c1 = str.charAt(i*2) - 'A';
			int c2 = str.charAt(i*2 + 1) - 'A';
			
			mData[i] = (byte)((c1<<4) | c2);
		}
	}
	
	BitStack (byte[] data)
	{
		mMask = 0;
		mPos = 0;
		
		mData = new byte[data.length];
		
		System.arraycopy(data, 0, mData, 0, data.length);
	}
	
	@Override
	public String toString ()
	{
		// Encodes only the bytes up to the cursor, including a partly filled byte, so the string
		// reflects what has been written or read so far.
		char[] buf = new char[getDataSize()*2];
		
		for (int i=0; i<buf.length;i+=2)
		{
			int c = mData[i >> 1];
			
			buf[i] = (char)(((c>>4)&0x0F) + 'A'); 
			buf[i+1] = (char)((c&0x0F) + 'A'); 
		}
		return new String(buf);
	}
	
	final void Store (SharedPreferences.Editor editor, String name)
	{
		// The value is only staged in the editor; it persists once the caller commits or applies
		// it.
		editor.putString(name, toString());
	}
	
	final byte[] getData ()
	{
		return mData;
	}
	
	final int getDataSize ()
	{
		return mMask == 0 ? mPos : mPos + 1; 
	}
	
	final void ResetPos ()
	{
		mPos = 0;
		mMask = 0;
	}
	
	final boolean getFlag ()
	{
		boolean result = false;
		if (mPos < mData.length)
		{
			result = (mData[mPos] & BYTE_MASK[mMask]) != 0;
			mMask++;
			mPos += mMask/8;
			mMask = mMask%8;
		}
		return result;
	}
	
	final void skip (int bit_count)
	{
		for (int i=0; i<bit_count; i++)
		{
			mMask++;
			mPos += mMask/8;
			mMask = mMask%8;
		}
	}
	
	final int getInt (int bit_count)
	{
		int result = 0;
		for (int i=0; i<bit_count; i++)
		{
			result = result << 1;
			if (mPos < mData.length)
			{
				if ((mData[mPos] & BYTE_MASK[mMask]) != 0)
					result |= 1;
			
				mMask++;
				mPos += mMask/8;
				mMask = mMask%8;
			}
		}
		return result;
	}
	
	final int getInt (int bit_count1, int bit_count2)
	{
		int result = 0;
		
		// Decodes the form written by add(n, first_bit, last_bit). A 0 flag is followed by
		// bit_count1-1 bits, and a 1 flag by bit_count2-1 bits plus 2^(bit_count1-1). With 4 and
		// 8, 0101 reads 5 and 1 0001100 reads 12+8=20.
		int add_mask = 0;
		int end_mask = 0;
		
		if (mPos < mData.length)
		{
			if ((mData[mPos] & BYTE_MASK[mMask]) != 0)
			{
				add_mask = 1;
				if (bit_count1 > 1)
					add_mask = add_mask << (bit_count1-1);
				end_mask = bit_count2 - 1;
			}
			else
				end_mask = bit_count1 - 1;

			mMask++;
			mPos += mMask/8;
			mMask = mMask%8;
			
			for (int i=0; i<end_mask; i++)
			{
				result = result << 1;
				if (mPos < mData.length)
				{
					if ((mData[mPos] & BYTE_MASK[mMask]) != 0)
						result |= 1;
					mMask++;
					mPos += mMask/8;
					mMask = mMask%8;
				}
			}
			result += add_mask;
		}	
		return result;
	}
	
	final int getIntF (int first_bit_count, int last_bit_count)
	{
		int result = getInt(first_bit_count);
		
		int last_value = (1 << first_bit_count) - 1;
		// An all-ones first field acts as an escape; with 3 and 8, a 7 means 5 more bits are read
		// and added.
		if (result == last_value)
			result += getInt(last_bit_count - first_bit_count);
		
		return result;
	}
	
	final void add (boolean f)
	{
		if (mPos == mData.length)
		{
			byte[] tmp = mData;
			mData = new byte[tmp.length + DATA_QUANTUM];
			System.arraycopy(tmp, 0, mData, 0, tmp.length);
		}
		
		if (f)
			mData[mPos] |= BYTE_MASK[mMask]; 
		else
			mData[mPos] &= ~BYTE_MASK[mMask];
		
		mMask++;
		mPos += mMask/8;
		mMask = mMask%8;
	}
	
	final void add (int n, int bit_count)
	{
		// Negative values are written as 0, and a bit_count of 1 or less writes a single bit.
		if (n < 0)
			n = 0;
		
		int bit = 1;
		
		if (bit_count > 1)
			bit = bit << (bit_count - 1);
		
		while (bit != 0)
		{
			if (mPos == mData.length)
			{
				byte[] tmp = mData;
				mData = new byte[tmp.length + DATA_QUANTUM];
				System.arraycopy(tmp, 0, mData, 0, tmp.length);
			}
			
			if ((n & bit) != 0)
				mData[mPos] |= BYTE_MASK[mMask];
			else
				mData[mPos] &= ~BYTE_MASK[mMask];

			bit >>>= 1;			
			mMask++;
			mPos += mMask/8;
			mMask = mMask%8;
		}
	}
	
	final void add (int n, int first_bit, int last_bit)
	{
		if (n < 0)
			n = 0;
		
		int last_value = 1;
		if (first_bit > 1)
			last_value <<= (first_bit - 1);
		
		// Values below 2^(first_bit-1) fit in first_bit bits with a 0 high bit. Larger ones get a
		// 1 flag and the excess in last_bit-1 bits; with first 4 and last 8, n 20 writes 1, then
		// 12 as 0001100.
		if (n < last_value)
			add(n, first_bit); 
		else
		{
			add(1, 1);
			add(n - last_value, last_bit - 1);
		}
	}
}
