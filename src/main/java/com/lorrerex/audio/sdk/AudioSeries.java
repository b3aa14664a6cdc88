/*
 * Drives a card reader over an audio link through one static CardReaderAudioBase handle, so every
 * instance shares the port, while each instance has its own receive_queue and listener. Open
 * creates and configures the handle, start activates it, init exchanges a one-byte handshake, and
 * close stops it. A listener moves bytes from the handle into receive_queue, where waits and
 * framed reads consume them. AudioSeriesPortAccess sends a command and starts a ReceiveThread.
 * That thread parses framed packets, checks an XOR checksum, asks for resends or further packets,
 * and reports the final status and gathered data through OnCallbackListener.
 */
package com.lorrerex.audio.sdk;

import com.lorrerex.audio.base.CQUEUE;
import com.lorrerex.audio.base.CardReaderAudioBase;

public class AudioSeries {
	// Define
	private final static boolean IS_DEBUG = false;

	public final static String TAG = "AudioSeries";

	// RETURN_CODE	
	/**
	 The function call successfully
	 */
	public final static int OK = 0;

	/**
	 The Command is wrong
	 */
	public final static int CMDERROR = 1;

	/**
	 The parameter is wrong
	 */
	public final static int PARAMEERROR = 2;

	/**
	 The CRC is error
	 */
	public final static int CRCERROR = 3;

	/**
	 Time is out
	 */
	public final static int TIMEOUT = 4;

	/**
	 The Magnetic has not to swipe 
	 */
	public final static int SW_MAG_NOT_SWIPE = 5;

	/**
	 The DUKPT password has not to input
	 */
	public final static int SW_PASSWORD_NOT_PRESS = 6;

	/**
	 Request next package data(STATUS WORD)
	 */
	public final static int SW_NEXT_PACKAGE = 10;

	/**
	 Response the error, request to send data
	 */
	public final static int SW_RESEND = 11;
	
	/**
	 entry sleep mode
	 */
	public final static int SW_ENTRY_SLEEP_MODE = 12;
	
	/**
	 no status word
	 */
	public final static int SW_NONE = 65535;

	/**
	 * Receive Packet is structure 
	 */
	public static class ReaderResponse { 
		/**
		 * ResLength counts the valid entries in ResBuf. ReceiveThread appends each packet's
		 * payload after them and rejects a packet that would go past the 1024 entries.
		 */
		public int	ResLength= 0;
		public int[]	ResBuf	= new int[1024];
	};

	/**
	 * Send Packet is structure 
	 */
	public static class ReaderCommand {
		/**
		 * Send_CMD queues only the first CmdLength values of CmdBuf.
		 */
		public int	CmdLength= 0;
		public int[]	CmdBuf	= new int[1024];

	};	

	/**
	 * ProtocolType is structure 
	 */
	public enum ProtocolType {
		/**
	  Manchester
		 */
		Manchester,

		/**
	  FSK
		 */
		FSK,
	}

	public static class AudioSeriesPort {
		/**
	  Port Number
		 */
		public int PortNum = 0;
		/**
	  Frequency
		 */
		public int AudioFrequency = 1;
		/**
	  Audio Volume
		 */
		public float AudioVolume = 1.0f;
		/**
	  Audio Enable
		 */
		public boolean AudioEnable = true;
		/**
	  ProtocolType
		 */
		public ProtocolType ProtocolType_2 = ProtocolType.Manchester;
		/**
	  Time out
		 */
		public int Timeout = 5000;
		/**
	  MaxByteInterval
		 */
		public int MaxByteInterval = 0;
		/**
	  MinByteInterval
		 */
		public int MinByteInterval = 0;

		public AudioSeriesPort() {

		}

		public AudioSeriesPort clone() {
			AudioSeriesPort ds = new AudioSeriesPort();
			ds.PortNum = this.PortNum;
			ds.AudioFrequency = this.AudioFrequency;
			ds.AudioVolume = this.AudioVolume;
			ds.AudioEnable = this.AudioEnable;
			ds.ProtocolType_2 = this.ProtocolType_2;
			ds.Timeout = this.Timeout;
			ds.MaxByteInterval = this.MaxByteInterval;
			ds.MinByteInterval = this.MinByteInterval;
			return ds;
		}
	};

	// Call back route
	public interface OnCallbackListener {
		public void onMessage(int msg, ReaderResponse resp);
	}
	/**
	 * Once any thread sets this to true, every running WaitForData poll stops and reports no data.
	 */
	public static volatile boolean giveupAction = false;
	/**
	 * Copied into the handle's BaseChangeRL on each AudioSeriesPortStart.
	 */
	public int ASChangeRL = 0;
	/**
	 * NEXTPAGE and RESEND are the mode value that GetNextPackage places in the frame.
	 */
	private static final int NEXTPAGE = 0;
	private static final int RESEND = 1;
	private static final int CONST_INIT_REC_VALUE = 0xAA;
	private static final int CONST_INIT_VALUE = 0xAA;
	/**
	 * Failures allowed per packet before ReceiveThread gives up.
	 */
	private static final int ERROR_COUNT = 3;

	/** Adapter for interface */
	private OnCallbackListener listenerAdapter = null;

	public void setOnCallbackListener(OnCallbackListener newListener) {
		listenerAdapter = newListener;
	}

	/** Audio Protocol Handle */
	private static CardReaderAudioBase ReaderBase = null;

	/** Protocol Parameters */
	private static int TimeOut = 5000;
	/**
	 * DataTimeOut bounds the waits for payload and checksum. TimeOut, which bounds the header
	 * wait, is rewritten on each ReceiveThread pass.
	 */
	private static int DataTimeOut= 5000;

	/** Temp Buffer */
	private CQUEUE receive_queue = new CQUEUE();

	/** Audio receive data */
	private CardReaderAudioBase.OnMessageListener onMessage = new CardReaderAudioBase.OnMessageListener(){
		// Message 3 drains every pending value into receive_queue. If the queue is full, Add
		// returns false and that value is not stored. An exception from the handle stops the
		// drain.
		public void onMessage(int imsg, int arg1, int arg2, String data) {

			switch(imsg) {
			case 3:
				// Audio Read Data
				while (ReaderBase.HaveReceiveData()) 
					try {
						receive_queue.Add(ReaderBase.PoolReceiveData());
					} catch (Exception e) {break;}
				break;
			}
		}
	};

	/**
	* You can call this method to open a port
	* parm  AudioSeriesPort: Initialize information
	* return OK: Success
	<br>!= OK : Fail
	*/
	public int AudioSeriesPortOpen(AudioSeriesPort audioseriesport) {
		// Check port value
		if (ReaderBase != null) {
			// Port is activate
			return PARAMEERROR;
		}
		else {
			// Any exception while configuring or initialising resets the handle to null, so a
			// later open can try again. While a handle exists, from any instance, open returns
			// PARAMEERROR.
			ReaderBase = new CardReaderAudioBase();
			ReaderBase.setOnMessageListener(onMessage);
		}
		try {
			ReaderBase.SetFrequency(audioseriesport.AudioFrequency);
			ReaderBase.setAudioEnable(audioseriesport.AudioEnable);
			ReaderBase.Init();

			return OK;
		} catch (Exception err) {
			ReaderBase = null;
			return PARAMEERROR;
		}		
	}

	/**
	* You can call this method to activate a port
	* return OK: Success
	<br>!= OK : Fail
	*/
	public int AudioSeriesPortStart() {
		if (ReaderBase != null) {
			// Start needs a prior successful open, or it returns PARAMEERROR.
			ReaderBase.BaseChangeRL = this.ASChangeRL;
			if (ReaderBase.Start()) {
				return OK;
			}
			else
				return PARAMEERROR;
		}
		return PARAMEERROR;		
	}

	/**
	* You can call this method to close a port
	* return OK: Success
	<br>!= OK : Fail
	*/
	public int AudioSeriesPortClose() {
		if (ReaderBase != null) {
			// After this, Send_CMD in a running ReceiveThread sends nothing.
			ReaderBase.Stop();
			ReaderBase = null;
		}
		else
			return PARAMEERROR;
		return OK;
	}

	/**
	* You can call this method to init a port
	* return OK: Success
	<br>!= OK : Fail
	*/
	public int AudioSeriesPortInit() {
		if (ReaderBase == null) {
			return PARAMEERROR;
		}
		// A missing reply and a wrong reply each count as one attempt. Each attempt resends the
		// byte and clears the queue. Example: one wrong reply followed by two 2000 ms timeouts
		// returns TIMEOUT.
		int CONST_COUNT = 3;
		int iCount = 0;
		do {
			Send_Init();
			if ( !WaitForData(receive_queue,2000,1) ) {
				if (++iCount >= CONST_COUNT) {
					return TIMEOUT;
				}
				continue;				
			}
			int INIT_DATA = 0;
			try {
				// If Pool throws, INIT_DATA stays 0 and the attempt counts as failed.
				INIT_DATA = receive_queue.Pool();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (INIT_DATA == CONST_INIT_REC_VALUE) {
				return OK;
			}					
			if (++iCount >= CONST_COUNT) {
				return TIMEOUT;
			}					

		} while(true);
	}

	private void Send_Init() {
		ReaderCommand readercmd = new ReaderCommand();

		readercmd.CmdLength = 1;
		for (int i=0; i<readercmd.CmdLength; i++)
			readercmd.CmdBuf[i] = CONST_INIT_VALUE;
		Send_CMD(readercmd);
	}

	/**
	 * Starts a thread that polls getDataSize until at least data_len values are queued, iWaitTime
	 * ms pass, or giveupAction is set. The caller spins on isAlive, so the call blocks for that
	 * whole time. Because the thread has ended, bResult is visible to the caller.
	 */
	private boolean WaitForData(CQUEUE ins,int iWaitTime,int data_len) {
		class TWaitForDataThread extends Thread{
			private CQUEUE in;
			private int iWaitTime;
			private int data_len;
			public boolean bResult = false;

			public TWaitForDataThread(CQUEUE ins,int iWaitTime,int data_len) {
				this.in = ins;
				this.iWaitTime = iWaitTime;
				this.data_len = data_len;
			}

			public void run() {
				long sTime = System.currentTimeMillis();
				int len = 0;
				do {
					try {
						len = in.getDataSize();
					} catch (Exception e) {
						bResult = false;
						return;
					}
					if (len >= data_len) {
						bResult = true;
						return;
					}
					if (System.currentTimeMillis() - sTime >= iWaitTime) {
						// Wait Time Out
						break;
					}
					if (giveupAction) {
						break;
					}
				} while (true);
				bResult = false;
			}
		}

		TWaitForDataThread myThread = new TWaitForDataThread(ins,iWaitTime,data_len);
		myThread.start();
		while(myThread.isAlive()) {}

		return myThread.bResult;
	}	

	private void GetNextPackage(int mode) {
		ReaderCommand readercmd = new ReaderCommand();
		// Seven-value frame. The last value is the XOR of values 0 through 5, taken by CRC with an
		// inclusive end index.
		readercmd.CmdLength = 7;
		readercmd.CmdBuf[0] = 0x1B;
		readercmd.CmdBuf[1] = 0x00;
		readercmd.CmdBuf[2] = 0x03;
		readercmd.CmdBuf[3] = 0x25;
		readercmd.CmdBuf[4] = 0x26;
		readercmd.CmdBuf[5] = mode;
		readercmd.CmdBuf[6] = CRC(readercmd.CmdBuf, 0, 5);
		Send_CMD(readercmd);
	}
	
	private void GiveupAction() {
		ReaderCommand readercmd = new ReaderCommand();
		readercmd.CmdBuf[0] = 0x1B;
		readercmd.CmdBuf[1] = 0x00;
		readercmd.CmdBuf[2] = 0x02;
		readercmd.CmdBuf[3] = 0x25;
		readercmd.CmdBuf[4] = 0x27;
		// Six-value frame whose checksum covers values 0 through 4.
		readercmd.CmdBuf[5] = CRC(readercmd.CmdBuf, 0, 4);
		readercmd.CmdLength = 6;
		Send_CMD(readercmd);
	}

	/**
	* You can call this method to send a command and receive data
	* parm  readercmd: Send data pack
	* parm  readerres: Receive data pack
	* return OK: Success
	<br>!= OK : Fail
	*/
	public int AudioSeriesPortAccess(ReaderCommand readercmd, ReaderResponse readerres) throws Exception {
		// Returns OK as soon as the thread starts. The real outcome arrives later through the
		// listener, so a listener must be set first.
		if (ReaderBase == null) 
			return PARAMEERROR;
		if (listenerAdapter == null) 
			return PARAMEERROR;

		ReceiveThread myThread = new ReceiveThread(readercmd, readerres);
		myThread.start();
		return OK;
	}

	private class ReceiveThread extends Thread {
		public int iRetState = PARAMEERROR;
		private ReaderResponse readerres;
		private ReaderCommand readercmd; 
		public ReceiveThread(ReaderCommand readercmd, ReaderResponse readerres) {
			this.readercmd = readercmd;
			this.readerres = readerres;		
		}
		public void run() {
			// The command goes out once. Later retries ask for the packet again with
			// GetNextPackage(RESEND) and do not resend the command.
			Send_CMD(readercmd);
			readerres.ResLength = 0;
			int count = 0;
			do {
				// Response timeout depends on the command being processed
				if (com.lorrerex.audio.app.SComboReader_DUKPT.ProcCMD == 0x17) {
					TimeOut = 15000;
				}
				else if (com.lorrerex.audio.app.SComboReader_DUKPT.ProcCMD == 0x22) {
					TimeOut = 120000;
				}
				else if (com.lorrerex.audio.app.SComboReader_DUKPT.ProcCMD == 0x25) {
					TimeOut = 120000;
				}
				else if (com.lorrerex.audio.app.SComboReader_DUKPT.ProcCMD == 0x27) {
					TimeOut = 120000;
				}
				else {
					TimeOut = 5000;
				}
				
				int CRC = 0;
				// The header is four values: STX, len_h, len_l and SW. When ProcCMD is 0x17, the
				// first timeout sends GiveupAction and reports TIMEOUT instead of retrying.
				if ( !WaitForData(receive_queue,TimeOut,4) ) {
					if (++count >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					else {
						if (com.lorrerex.audio.app.SComboReader_DUKPT.ProcCMD == 0x17) {
							GiveupAction();
							iRetState = TIMEOUT;
							SendMessage(iRetState,readerres);
							return;
						}
						else
							GetNextPackage(RESEND);
					}
					continue;		
				}
				int STX = 0;
				try {
					STX = receive_queue.Pool();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (STX != 0x1C) {
					if (++count >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					else {
						GetNextPackage(RESEND);
					}
					continue;
				}
				int len_h = 0;
				try {
					len_h = receive_queue.Pool();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The low and high nibbles of len_h are compared at the end. If they are equal the
				// exchange ends with OK; otherwise the next packet is requested.
				int len_hl = len_h & 0xF;
				int len_hh = len_h >> 4;
				int len_l = 0;
				try {
					len_l = receive_queue.Pool();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				int SW = -1;
				try {
					SW = receive_queue.Pool();
				} catch (Exception e) {
					e.printStackTrace();
				}
				int[] rec_data = null;
				// The XOR of the header and payload must equal the trailing checksum value, so the
				// XOR of all values is zero.
				CRC = CRC ^ STX ^ len_h ^ len_l ^ SW;
				// Payload length is len_l minus 1. A len_l of 5 reads 4 payload values, while 0 or
				// 1 reads none.
				if (len_l >= 2) {
					int data_len = len_l - 1 ;
					if ( !WaitForData(receive_queue,DataTimeOut,data_len) ) {
						if (++count >= ERROR_COUNT) {
							iRetState = PARAMEERROR;
							SendMessage(iRetState,readerres);
							return;
						}
						else {
							GetNextPackage(RESEND);
						}
						continue;				
					}
	
					rec_data = new int[data_len];
					for (int i=0; i<data_len; i++) {
						int bdata = 0;
						try {
							bdata = receive_queue.Pool();
						} catch (Exception e) {
						}
						// A failed Pool leaves bdata at 0, and that 0 is stored and enters the
						// checksum.
						rec_data[i] = bdata;
						CRC ^= bdata;
					}
				}
				if ( !WaitForData(receive_queue,DataTimeOut,1) ) {
					if (++count >= ERROR_COUNT) {
						iRetState = CRCERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					else {
						GetNextPackage(RESEND);
					}
					continue;				
				}
				int iCRC = -1;
				try {
					iCRC = receive_queue.Pool();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A mismatch costs one attempt, and the third mismatch reports CRCERROR.
				if ((iCRC ^ CRC) != 0) {
					if (++count >= ERROR_COUNT) {
						iRetState = CRCERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					else {
						GetNextPackage(RESEND);
					}
					continue;
				}
				if ( rec_data != null ) {	
					// Payload is appended only after the checksum passes. Example: with ResLength
					// at 1020, a 5-value payload is rejected with PARAMEERROR.
					if (rec_data.length > readerres.ResBuf.length - readerres.ResLength) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					for (int i=0; i<rec_data.length;i++) {						
						readerres.ResBuf[i+readerres.ResLength] = rec_data[i];
					}
					readerres.ResLength += rec_data.length;
				}
				// Status words 1-6, 10 and 11 end the thread. Each reports the status word along
				// with whatever data has been gathered so far.
				if (SW == CMDERROR) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return;
				}
				else if (SW == PARAMEERROR) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return;
				}
				else if (SW == CRCERROR) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return;
				}
				else if (SW == TIMEOUT) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return;
				}
				else if (SW == SW_MAG_NOT_SWIPE) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return; 
				}
				else if (SW == SW_PASSWORD_NOT_PRESS) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return; 
				} 
				else if (SW == SW_NEXT_PACKAGE) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return; 
				} 
				else if (SW == SW_RESEND) {
					iRetState = SW;
					SendMessage(iRetState,readerres);
					return; 
				}
				else if (SW == SW_ENTRY_SLEEP_MODE) {
					// Report sleep mode and keep waiting for the reader
					iRetState = SW;
					// Unlike the other status words, this one does not end the thread. It sends no
					// request and costs no attempt, and the loop waits for another header.
					SendMessage(iRetState,readerres);
					continue; 
				}
				else if (SW != 0x00) {
					// An unknown nonzero status word costs one attempt, as a bad frame does.
					if (++count >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState,readerres);
						return;
					}
					else {
						GetNextPackage(RESEND);
					}
					continue;			
				}			
				
				if (len_hl == len_hh) {
					iRetState = OK;
					SendMessage(iRetState,readerres);
					return;
				}
				else {
					// The reset gives each new packet its own three attempts.
					count = 0;
					GetNextPackage(NEXTPAGE);
				}
			} while (true);
		}
	}

	private void Send_CMD(ReaderCommand readercmd) {
		// Clearing first means bytes left from an earlier exchange are never parsed as the reply.
		// The handle is copied to a local so that a close between the check and its use cannot
		// null it.
		receive_queue.Clear();
		// After a close there is no handle: nothing is sent, and the caller's wait runs out.
		CardReaderAudioBase base = ReaderBase;
		if (base == null) return;
		base.ClearCommandQueue();
		base.ClearReceiveData();
		base.AddCommandQueue(readercmd.CmdBuf,readercmd.CmdLength);
	}

	public void Clear_CMD() {
		// Requires an open port, since the handle is dereferenced directly.
		ReaderBase.ClearCommandQueue();
		ReaderBase.ClearReceiveData();
	}

	/**
	 * XORs cmdbuf[s..e] inclusive and casts the low 8 bits to byte, so results of 0x80 or more
	 * come back negative. Example: GetNextPackage with mode 1 gives 0x1B^0x00^0x03^0x25^0x26^0x01
	 * = 0x1A.
	 */
	public int CRC(int[] cmdbuf, int s, int e) {
		int bRet = 0;
		for (int i=s; i<=e;i++) {
			bRet = bRet ^ cmdbuf[i];
		}
		return (byte)(bRet & 0xFF);
	}

	private void SendMessage(int i_msg,ReaderResponse resp) {
		// Send Message
		if (listenerAdapter != null) {
			listenerAdapter.onMessage(i_msg, resp);	
		}
	}



}
