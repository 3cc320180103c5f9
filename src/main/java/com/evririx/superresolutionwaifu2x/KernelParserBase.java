/*
 * Keeps a list of Waifu2xFilter objects and moves it to and from a binary stream: write emits the
 * list size and then each filter in order, and read takes that count back and reads that many
 * filters, so the two formats match. equals compares the summed read results, list sizes and
 * filters pairwise.
 */
package com.evririx.superresolutionwaifu2x;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds a list of filters and reads or writes them in binary form
 */
public class KernelParserBase
{
	public ArrayList<Waifu2xFilter> mFilters;
	public int mNumberOfFilters;

	/**
	 * Gives the largest input-plus-output plane sum over all filters, or 0 for an empty list;
	 * filters with 1+32 and 32+32 planes give 64.
	 */
	public int getLargestPlanes()
	{
		int n = 0;
		for(Waifu2xFilter filter : mFilters)
		{
			int n2 = filter.nInputPlane + filter.nOutputPlane;
			if(n2 > n)
				n = n2;
		}
		return n;
	}

	public void write(FileOutputStream fs) throws Exception
	{
		final int size = mFilters.size();
		Waifu2xFilter.writeInt(fs, size);
		for(int i = 0;i < size;i++)
		{
			Waifu2xFilter filter = mFilters.get(i);
			filter.write(fs);
		}
	}

	public void read(InputStream fs) throws IOException
	{
		int n = Waifu2xFilter.readInt(fs);
		mFilters = new ArrayList<>(n);
		// Reset so the total counts only the values this read returns.
		mNumberOfFilters = 0;
		for(int i = 0;i < n;i++)
		{
			Waifu2xFilter filter = new Waifu2xFilter();
			mNumberOfFilters += filter.read(fs);
			mFilters.add(filter);
		}
	}

	@Override
	public boolean equals(Object value)
	{
		if(value instanceof KernelParserBase)
		{
			KernelParserBase k = (KernelParserBase) value;
			// Each mismatch only logs which check failed, then falls through to return false.
			if(mNumberOfFilters != k.mNumberOfFilters)
				Log.v("equals", "mNumberOfFilters");
			else if(mFilters.size() != k.mFilters.size())
				Log.v("equals", "mFilters.size()");
			else
			{
				int n = mFilters.size();
				for(int i = 0;i < n;i++)
				{
					Waifu2xFilter f1 = mFilters.get(i);
					Waifu2xFilter f2 = k.mFilters.get(i);
					if(!f1.equals(f2))
						return false;
				}
				return true;
			}

		}
		return false;
	}
}
