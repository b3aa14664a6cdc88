/*
 * Stores ints in a fixed-size ring buffer where a writer advances w_idx and a reader advances
 * r_idx. One slot always stays unused, so equal indices mean empty and the capacity is size minus
 * one.
 */
package com.lorrerex.audio.base;

public class CQUEUE {
	
	private int BUFFER_SIZE = 4096;
	private int[] buffer;

	private volatile int r_idx = 0;
	private volatile int w_idx = 0;
	
	public CQUEUE(int size) {
		Init(size);
	}
	
	public CQUEUE() {
		Init(BUFFER_SIZE);
	}
	
	private void Init(int size) {
		BUFFER_SIZE = size;
		buffer = new int[BUFFER_SIZE];
	}
	
	public int getSize() {
		return BUFFER_SIZE;
	}
	
	/**
	 * Example with size 8, r_idx 5 and w_idx 2: free is 5-2-1 = 2, and getDataSize gives 8-5+2 =
	 * 5, which together make the capacity of 7.
	 */
	public int getFreeSize() {
		if (w_idx < r_idx) {
			return r_idx - w_idx - 1;
		}
		else {
			return BUFFER_SIZE - w_idx + r_idx - 1;
		}
	}
	
	public int getDataSize() {
		if (w_idx < r_idx) {
			return BUFFER_SIZE - r_idx + w_idx;
		}
		else {
			return w_idx - r_idx;
		}		
	}
	
	public boolean Add(int[] data,int len) {
		if (len <= 0 || len > getFreeSize()) {
			return false;
		}
		// Add Data
		int len1 = Math.min(BUFFER_SIZE - w_idx,len);
		System.arraycopy(data, 0, buffer, w_idx, len1);
		if (len1 < len) {
			System.arraycopy(data, len1, buffer, 0,len - len1);
		}
		int w = w_idx + len;
		w_idx = (w >= BUFFER_SIZE) ? w - BUFFER_SIZE : w;
		return true;
	}
	
	public boolean Add(int data) {
		if (getFreeSize() == 0) {
			return false;
		}
		// Add Data
		buffer[w_idx] = data;
		int w = w_idx + 1;
		w_idx = (w >= BUFFER_SIZE) ? w - BUFFER_SIZE : w;
		return true;
	}
	
	public int Pool() throws Exception {
		if (r_idx == w_idx) {
			throw new Exception("No data.");
		}
		// Pool Data
		int data = buffer[r_idx];
		r_idx = (r_idx >= BUFFER_SIZE  -1 ? 0 : r_idx + 1);
		return data;
	}

	public int get_input( int[] textbuf, int len ) {
		int N = 0;
		int r = r_idx;
		int w = w_idx;
		if( r == w )
			return N;
		
		while( r != w && N < len ) {
			textbuf[N++] = buffer[r++];
			if( r >= BUFFER_SIZE )
				r = 0;
		}
		// The read index is published once, after the whole copy.
		r_idx = r;
		return N;
	}
	
	public boolean HasData() {
		if (r_idx != w_idx ) {
			return true;
		}
		return false;
		
	}
	
	public void Clear() {
		r_idx = 0;
		w_idx = 0;
	}
}
