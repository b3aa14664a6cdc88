/*
 * Turns queued command bytes into a Manchester-coded square wave played on the stereo audio
 * output, and decodes a similar wave recorded from the microphone back into bytes. Init sizes the
 * buffers and creates the AudioRecord and AudioTrack, Start launches one output and one input
 * thread, and Stop signals both and waits for them. On the output side, bytes from AddCommandQueue
 * go into command_queue; the output thread encodes them into one sample value per entry in
 * manchester_encode_queue, copies those into the interleaved out_buffer and writes it to the
 * track. Each pass that had samples sets the volatile AudioReceiveCount to 2, which lets the input
 * thread read the microphone; decoded bytes go into Decode_queue, and the listener is told after
 * each read that finished a byte. The timing and level fields are static and are rewritten at run
 * time by setInvSQUARE and by device-model checks, so all instances share them.
 */
package com.lorrerex.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorrerex.audio.sdk.AudioSeries;

public class CardReaderAudioBase
{
	public static final String TAG = "CardReaderAudioBase";
	private static boolean IS_DEBUG = false;

	private static int audio_in_frequency 		= 44100;								// 錄音取樣頻率
	private static final int audio_in_channelConfiguration 	= AudioFormat.CHANNEL_IN_MONO;	// 錄音單音道
	private static final int audio_in_audioEncoding 			= AudioFormat.ENCODING_PCM_16BIT;
	
	private static int audio_out_frequency	= 44100;				  			// 播放取樣頻率
	private static final int audio_out_channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;	// 播放雙音道
	private static final int audio_out_audioEncoding		= AudioFormat.ENCODING_PCM_16BIT;

	private CQUEUE command_queue = new CQUEUE();	// 編碼前指令Buffer

	/**
	 * V_P and V_N are static, so setInvSQUARE on any instance flips polarity for every instance;
	 * by default the level named positive is the negative full-scale sample.
	 */
	private static short V_P = -32767;								// Positive level
	private static short V_N = 32767;								// Negative level
	/**
	 * Only FSK_Encode uses this, negating it in place so the level carries over from one byte to
	 * the next.
	 */
	private short samval = -32767;					// Initial value

	private static final short V_IDLE = 0x0000;							// IDLE level
	/**
	 * PoolQueue returns this when the encode queue is empty, so the part of out_buffer after a
	 * frame is silence.
	 */
	private static final short V_ZERO = 0x0000;							// IDLE level

	/**
	 * Decode_Manchester replaces this on every call with a per-model value of 2000, 3000, 5000 or
	 * 6000 before it reads any sample.
	 */
	private short AVG_V = 2000;										// if amplitude smaller than AVG_V, don't decode
	/**
	 * At 44100 samples per second, 10 samples per bit gives 4410 bits per second; each encode step
	 * rewrites HALF_BIT_TIME, to 5 normally and to 20 on one device model.
	 */
	private static int ONE_BIT_TIME 		= 10;									// one bit time, in samples
	private static int HALF_BIT_TIME 		= ONE_BIT_TIME/2;						// half bit time

	private static int ONE_BIT_TIME_IN = 10;							// one bit time, on receiving buffer
	private static int HALF_BIT_TIME_IN = ONE_BIT_TIME_IN / 2;			// half bit time, on receiving buffer
	/**
	 * The decoder raises this to 5 for one device model; no code sets it back to 2.
	 */
	private static int TOLERANCE_TIME = 2;							// tolerance in samples

	private static final int SYNC_COUNT = 8;										// number of sync pulse, sync byte time
	/**
	 * The decoder locks on after eight consecutive (0,1) symbol pairs, matching the SYNC_COUNT
	 * pairs the encoder sends.
	 */
	private static final int SYNC_MIN_COUNT = 8;									// minimum of sync pulse
	/**
	 * Number of half-bit blocks of V_P written after a frame's last byte: 8 × 5 = 40 samples at
	 * default timing.
	 */
	private static final int END_OF_FRAME = 8;

	private static final int IN_MINI_ARRAY_SIZE 	= 100000;
	private static final int OUT_MINI_ARRAY_SIZE = 32768;

    /**
     * Each count serves both as the AudioRecord or AudioTrack buffer size passed to the
     * constructor and as the length of the matching short array.
     */
    private int in_buffer_size, out_buffer_size;
    public AudioRecord 		audioIn;
    public AudioTrack 		audioOut;
    private short[] in_buffer, out_buffer;

    /**
     * Written by both threads: the output thread sets it to 2 after sending samples, and the input
     * thread reads only while it is above zero, counting it down after each read that decodes
     * nothing.
     */
    private volatile int 		AudioReceiveCount = 0;
	private final int 	CONST_AudioReceiveCount = 2;

	private CIN_Thread myInThread = null;
	private COUT_Thread myOutThread = null;

	/**
	 * Captured once when the class loads, so it stays -32767 even after setInvSQUARE changes V_P.
	 */
	private static final double SINE_VSS = V_P; 			// sine wave amplitude

	private static final int 	CYCLE_TIME = 4;

	/**
	 * Built in Init with capacity out_buffer_size; each entry is one mono sample level, and
	 * Fill_DataToBuffer drains it.
	 */
	private CQUEUE manchester_encode_queue;

	private CQUEUE Decode_queue = new CQUEUE();

	/**
	 * Of these codes, SendMessage is only ever called with MSG_RECEIVE_DONE.
	 */
	public final int MSG_GETDATA = 1;
	public final int MSG_MESSAGE = 2;
	public final int MSG_RECEIVE_DONE = 3;

	private float MaxVolume = 1F;				//AudioTrack max volume, range 0f~1f

	private boolean R_AudioEnable = true;
	private boolean is_inv = false;


	/**
	 * When Build.MODEL matches readMODEL or frequency is true, the decoder uses the swapped
	 * bit-pair meanings; a null readMODEL never matches, because equalsIgnoreCase(null) is false.
	 */
	public static String readMODEL = null;
	public static boolean frequency = false;

	private double SineWave_PARAM = 0.5;

	/**
	 * 0 writes each sample to both channels of one frame; 1 shifts the stream by one slot, so each
	 * sample fills a right slot and the next left slot; any other value leaves out_buffer
	 * untouched, so the previous buffer is played again and the queue is not drained.
	 */
	public int BaseChangeRL = 0;
	/**
	 * With 1 the sine period in GenSineWave is 4 frames (44100 / 4 = 11025 Hz); any other value
	 * gives 1.0 and a 2-frame period (22050 Hz).
	 */
	public void SetFrequency(int frequency)
	{
		if(frequency == 1)
		{
			SineWave_PARAM = 0.5;
		}
		else
		{
			SineWave_PARAM = 1.0;
		}

	}

	public int getFrequency()
	{
		if(SineWave_PARAM == 0.5 )
			return 1;
		else
			return 2;
	}

	public void setAudioEnable(boolean flag)
	{
		R_AudioEnable = flag;
	}

	public boolean getAudioEnable()
	{
		return R_AudioEnable;
	}
	/**
	 * Only stored and returned; nothing else in this class reads it.
	 */
	private AudioSeries.ProtocolType FMProtocolType;

	public void setProtocolType(AudioSeries.ProtocolType flag)
	{
		FMProtocolType = flag;
	}

	public AudioSeries.ProtocolType getProtocolType()
	{
		return FMProtocolType;
	}
	/**
	 * Posts a message with what 0 and the length in arg1, but only if a handler has been set.
	 */
	private void NotifyDataReady(int datalen)
	{
		if(mDataHandler != null)
			mDataHandler.sendMessage(mDataHandler.obtainMessage(0, datalen, 0));
	}

	private OnMessageListener listenerAdapter = null;
	public void setOnMessageListener(OnMessageListener newListener)
	{
		listenerAdapter = newListener;
	}

	/**
	 * obj is not passed on: the listener always gets an empty string, and it runs on the calling
	 * thread, which here is the recording thread.
	 */
	private void SendMessage(int i_msg, int arg1, int arg2, Object obj)
	{
		if (listenerAdapter != null)
		{
			listenerAdapter.onMessage(i_msg, arg1, arg2, "");
		}
	}

	private Handler mDataHandler = null;
	public void setDataHandle(Handler pDataHandler)
	{
		mDataHandler = pDataHandler;
	}

	public Handler getDataHandle()
	{
		return mDataHandler;
	}
	
	public void Init() throws IllegalArgumentException, IllegalStateException
	{
		// getMinBufferSize results below the floors are raised to them, so both buffers are
		// usually much larger than the platform minimum.
		in_buffer_size = AudioRecord.getMinBufferSize(audio_in_frequency, audio_in_channelConfiguration, audio_in_audioEncoding);

		if(in_buffer_size < IN_MINI_ARRAY_SIZE)
			in_buffer_size = IN_MINI_ARRAY_SIZE;

		out_buffer_size = AudioTrack.getMinBufferSize(audio_out_frequency, audio_out_channelConfiguration, audio_out_audioEncoding);

		if(out_buffer_size < OUT_MINI_ARRAY_SIZE)
			out_buffer_size = OUT_MINI_ARRAY_SIZE;

		// round the output buffer size up to a multiple of CYCLE_TIME
		int frames = out_buffer_size / CYCLE_TIME;
		int rest = out_buffer_size % CYCLE_TIME;		
		if (rest > 0) frames++;
		
		// For example, 32770 gives 8192 frames with rest 2, so 8193 frames and 32772 samples; the
		// 32768 floor divides evenly by 4 and stays the same.
		out_buffer_size = frames * CYCLE_TIME;

		// The encode queue exists only after Init, so the output thread cannot encode before Init
		// has run.
		manchester_encode_queue = new CQUEUE(out_buffer_size);

    	in_buffer = new short[in_buffer_size];
    	out_buffer = new short[out_buffer_size];

    	audioIn = new AudioRecord(MediaRecorder.AudioSource.MIC, 
    							    audio_in_frequency, 
    							    audio_in_channelConfiguration,
    							    audio_in_audioEncoding, 
    							    in_buffer_size);				
    	
    	audioOut = new AudioTrack(AudioManager.STREAM_MUSIC, 
    							  audio_out_frequency, 
    							  audio_out_channelConfiguration, 
    							  audio_out_audioEncoding, 
    							  out_buffer_size, 
    							  AudioTrack.MODE_STREAM);
		audioOut.setStereoVolume(MaxVolume, MaxVolume);
	}

	/**
	 * Returns false before Init or after Stop has released the audio objects; threads are created
	 * only while their field is null, so a second Start does not add threads.
	 */
	public boolean Start()
	{
		if(audioOut == null || audioIn == null)
			return false;

		// Raises the priority of the calling thread, not of the two new threads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		if(myInThread == null)
		{
			myInThread = new CIN_Thread();
			myInThread.start();
		}

		if(myOutThread == null)
		{
			myOutThread = new COUT_Thread();
			myOutThread.start();
		}

		return true;
	}

	// is_inv == true inverts the square wave polarity
	public void setInvSQUARE(boolean is_inv)
	{
		// Changes only samples encoded after this call; levels already in the encode queue keep
		// their old sign.
		this.is_inv = is_inv;
		if(is_inv == true)
		{
			V_P = 32767;
			V_N = -32767;
		}
		else
		{
			V_P = -32767;
			V_N = 32767;
		}
	}

	public boolean getInvSQUARE()
	{
		return this.is_inv;
	}

	/**
	 * Busy-waits until both threads exit; the recorder and track are then released, so Init must
	 * run again before Start.
	 */
	public void Stop()
	{
		// Before Start no thread runs to release them.
		if(myInThread == null)
		{
			audioIn.release();
			audioOut.release();
			audioIn = null;
			audioOut = null;
			return;
		}
		// Each thread stops and releases its own recorder or track after its loop ends, so once
		// both are dead, audioIn and audioOut are null.
		myInThread.Stop();
		myOutThread.Stop();

		while(myInThread.isAlive()){}
		while(myOutThread.isAlive()){}

		// Clearing the fields lets a later Start, after a new Init, create fresh threads.
		myInThread = null;
		myOutThread = null;
	}

	/**
	 * Only the low 8 bits of each value are sent: the output thread masks with 0xff, so 0x1A5 goes
	 * out as 0xA5.
	 */
	public void AddCommandQueue(int[] tmpBuf, int length)
	{
		command_queue.Add(tmpBuf, length);
		return;
	}

	public void AddCommandQueue(int[] tmpBuf)
	{
		command_queue.Add(tmpBuf, tmpBuf.length);
		return;
	}

	public void AddCommandQueue(int bData)
	{
		command_queue.Add(bData);
		return;
	}

	public void ClearCommandQueue()
	{
		command_queue.Clear();
		return;
	}
	public int PoolCommandQueue() throws Exception
	{
		return command_queue.Pool();
	}

	public int PoolReceiveData() throws Exception
	{
		return Decode_queue.Pool();
	}
	
	public CQUEUE getDecodeQueue()
	{
		return Decode_queue;
	}
	
	public int GetReceiveSize()
	{
		return Decode_queue.getDataSize();
	}
	
	public boolean HaveReceiveData()
	{
		return Decode_queue.HasData();
	}
	
	public void ClearReceiveData()
	{
		Decode_queue.Clear();
	}
	
	/**
	 * Loops encode, fill, write until stopped; the blocking stream write of a full buffer paces
	 * each pass.
	 */
	private class COUT_Thread extends Thread
	{
		private volatile boolean bStop = false;

		public COUT_Thread()
		{
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run()
		{
			boolean HaveData = false;
			audioOut.play();
			
			while(!bStop)
			{
				EncodeData();
				HaveData = Fill_DataToBuffer();
				// HaveData reflects the queue before this fill, so any pass that sends samples
				// arms the receiver for two reads.
				if(HaveData) AudioReceiveCount = CONST_AudioReceiveCount;

				AudioOutput();
			}
			audioOut.stop();
			audioOut.release();
			audioOut = null;
		}
		
		/**
		 * Everything queued when this runs becomes one frame: sync, then 100 samples per byte at
		 * default timing, then 40 idle samples, so three bytes take 80 + 300 + 40 = 420 samples.
		 */
		private void EncodeData()
		{
			if(!command_queue.HasData()) return;
			
			Encode_SYNC();
			
			while(true)
			{
				if(!command_queue.HasData()) break;
				try 
				{
					Manchester_Encode((short)(PoolCommandQueue() & 0xff));					
				} catch (Exception e) 
				{break;}
			}

			Encode_IDLE(END_OF_FRAME, V_P);
		}


		/**
		 * Sends the most significant bit first: a 1 is V_P then V_N and a 0 is V_N then V_P, each
		 * half HALF_BIT_TIME samples long; the start marker has the same shape as a 1 and the end
		 * marker the same shape as a 0.
		 */
		public void Manchester_Encode(short byteData)
		{
			int bit = 0;
			short V_OUT1 = 0, V_OUT2 = 0;

			//SOB
			if(Build.MODEL.equalsIgnoreCase("LT22i"))
				HALF_BIT_TIME = 10*2;
			else
				HALF_BIT_TIME = ONE_BIT_TIME/2;

			Write_OutputQueue(HALF_BIT_TIME, V_P);
			Write_OutputQueue(HALF_BIT_TIME, V_N);
			
			//byte time
			for(int i=0; i < 8; i++)
			{
				bit = (byteData & 0x80);
				// Shifting left inside 8 bits moves the next bit into 0x80; for 0xA5 the bits go
				// out as 1,0,1,0,0,1,0,1.
				byteData = (short)((byteData << 1) & 0xff);

				if(bit > 0)
				{
					V_OUT1 = V_P;
					V_OUT2 = V_N;
				}
				else
				{
					V_OUT1 = V_N;
					V_OUT2 = V_P;
				}

				Write_OutputQueue(HALF_BIT_TIME, V_OUT1);
				Write_OutputQueue(HALF_BIT_TIME, V_OUT2);
			}

			//EOB
			Write_OutputQueue(HALF_BIT_TIME, V_N);
			Write_OutputQueue(HALF_BIT_TIME, V_P);
		}
		
		/**
		 * Sends the least significant bit first; the level flips at every bit boundary, and a 1
		 * adds a flip mid-bit, so a 0 holds one level for the whole bit.
		 */
		public void FSK_Encode(short byteData)		
		{
			int bit = 0;
			short V_OUT1 = 0, V_OUT2 = 0;					
			//SOB
			Write_OutputQueue(HALF_BIT_TIME, (short)(-samval));
			Write_OutputQueue(HALF_BIT_TIME, (short)(-samval));

			for(int i=0; i < 8; i++)
			{
				bit = (byteData & 0x1);
				byteData = (short)((byteData >> 1) & 0xff);
				Write_OutputQueue(HALF_BIT_TIME, samval);				
				samval = (bit > 0) ? (short)(-samval) : samval;					
				Write_OutputQueue(HALF_BIT_TIME, samval);
				
				samval = (short)(-samval);
			}
			// The closing half-bits leave samval flipped, so the next byte's start marker
			// continues from that level.
			Write_OutputQueue(HALF_BIT_TIME, samval);
			samval = (short)(-samval);
			Write_OutputQueue(HALF_BIT_TIME, samval);			
		
		}
		
		/**
		 * With default polarity the decoder reads V_N as 0 and V_P as 1, so each of these pairs is
		 * the (0,1) pair it counts toward sync.
		 */
		private void Encode_SYNC()
		{
			if(Build.MODEL.equalsIgnoreCase("LT22i"))
				HALF_BIT_TIME = 10*2;
			else
				HALF_BIT_TIME = ONE_BIT_TIME/2;

			for(int i=0; i < SYNC_COUNT; i++)
			{
				Write_OutputQueue(HALF_BIT_TIME, V_N);
				Write_OutputQueue(HALF_BIT_TIME, V_P);
			}
		}
		
		/**
		 * Writes count blocks of HALF_BIT_TIME samples at one level; with V_P this is a steady
		 * full-scale level, not zero.
		 */
		private void Encode_IDLE(int count, short IDLE_VALUE)
		{
			if(Build.MODEL.equalsIgnoreCase("LT22i"))
				HALF_BIT_TIME = 10*2;
			else
				HALF_BIT_TIME = ONE_BIT_TIME/2;

			for(int i =0;i<count;i++)
			{
				Write_OutputQueue(HALF_BIT_TIME, IDLE_VALUE);
			}

		}
		
		private void Write_OutputQueue(int count, short value)
		{			
			for(int j= 0; j < count; j++)
			{
				AddQueue(value);
			}
		}
		
		/**
		 * Writes the whole buffer on every pass, even when it holds only silence: 32768 shorts are
		 * 16384 stereo frames, about 0.37 s at 44100 Hz.
		 */
		private void AudioOutput()
		{
			audioOut.write(out_buffer, 0, out_buffer_size);

			audioOut.flush();
		}
		
		private boolean Fill_DataToBuffer()
		{			
	        boolean HaveData = QueueHaveData();

	        if(BaseChangeRL == 0)
	        {
				// The loop takes out_buffer_size / 2 samples per pass; when the queue runs dry
				// partway, the rest of the buffer gets V_ZERO.
				for(int j= 0; j < out_buffer_size; j+=2)
				{
					out_buffer[j] = PoolQueue();		
					out_buffer[j+1] = out_buffer[j];
				}

	        }else if(BaseChangeRL == 1)
	        {
				// In this mode index 0 and the last index are never written, so they keep their
				// earlier values.
				for(int j= 1; j + 1 < out_buffer_size; j+=2)
				{
					out_buffer[j] = PoolQueue();
					out_buffer[j+1] = out_buffer[j];
				}

			}
			return HaveData;
		}
		
		/**
		 * Kept across calls so the sine continues without a jump from one buffer to the next.
		 */
		private double phase = 0;
		private void GenSineWave()
		{			
			double waves = 0;
			for(int j= 0; j < out_buffer_size; j+=2)
			{
				if(R_AudioEnable)
					waves = SINE_VSS * Math.sin(Math.PI*( (phase * SineWave_PARAM) + 0.5));
				else
					waves = 0;

				if(BaseChangeRL == 0)
				{
					out_buffer[j] = 0;
					out_buffer[j+1] = (short)waves;
				}else if(BaseChangeRL == 1)
				{
					out_buffer[j] = (short)waves;
					out_buffer[j+1] = 0;
				}
				phase++;

			}

		}

		public void Stop()
		{
			bStop = true;
		}
		
		private void AddQueue(short bData)
		{
			manchester_encode_queue.Add(bData);
		}

		/**
		 * An empty queue or a failed Pool gives silence instead of an exception.
		 */
		private short PoolQueue()
		{
			if(!manchester_encode_queue.HasData()) return (V_ZERO);

			try
			{
				return (short)manchester_encode_queue.Pool();
			}
			catch(Exception e)
			{
				return (V_ZERO);
			}
		}

		private boolean QueueHaveData()
		{
			return manchester_encode_queue.HasData();
		}
	}
	
	/**
	 * Records all the time, but passes samples to the decoder only while AudioReceiveCount is
	 * above zero.
	 */
	private class CIN_Thread extends Thread
	{
		public CIN_Thread()
		{
			setPriority(Thread.MAX_PRIORITY);
		}
		private CDecodeManchester decodeManchester = new CDecodeManchester();
				
		private volatile boolean bStop = false;
		
		@Override
		public void run()
		{
			boolean isFirstTime = true;
	    	audioIn.startRecording(); //開始錄音
	    	int nlen = 0;
	    	boolean bRet = false;
	    	
	    	while(!bStop)
	    	{
	    		if(AudioReceiveCount <= 0)
	    		{
	    			// While idle, the loop spins and keeps isFirstTime true, so the next read
	    			// after sending starts from a cleared decoder.
	    			isFirstTime = true;
	    			continue;
	    		}
	    		// A negative error code from read makes the decode loop do nothing.
	    		nlen = audioIn.read(in_buffer, 0, in_buffer_size);
			
				bRet = Decode_Manchester(nlen, isFirstTime);
				isFirstTime = false;
				// isDecodeProc is cleared only by Clear, which runs only after the count reaches
				// zero, so once a byte is decoded the count stays at 1 and reading goes on.
				if(bRet) AudioReceiveCount = 1;
				else AudioReceiveCount--;
			}
		
			audioIn.stop();
			audioIn.release();
			audioIn = null;
    	}
		
		/**
		 * These run-length values are reset at each call, so a level run never spans two reads,
		 * while CDecodeManchester keeps its state unless isStart is set.
		 */
		private int Save_SampleValue = -1;
		private int SampleValue = -1;
		private int SampleCount = 0;
		
		//Decode manchester.. isStart clears the decoder state first
		private boolean Decode_Manchester(int length, boolean isStart)
		{
			short val = 0;

			// Samples whose magnitude is below the per-model threshold are skipped entirely: they
			// neither end a run nor lengthen it.
			if(Build.MODEL.equalsIgnoreCase("GT-I9100") || Build.MODEL.equalsIgnoreCase("GT-N7100"))
				AVG_V = 3000;
			else if(Build.MODEL.equalsIgnoreCase("SM-N9002") || Build.MODEL.equalsIgnoreCase("Lenovo S650"))
				AVG_V = 5000;
			else if(Build.MODEL.equalsIgnoreCase("I110s"))
				AVG_V = 6000;
			else
				AVG_V = 2000;

			Save_SampleValue = -1;
			SampleValue = -1;
			SampleCount = 0;
			// Only a byte delivered in this read is announced.
			decodeManchester.isDecodeDone = false;

			if(IS_DEBUG)
				Log.v("Decode_Manchester()", String.format("<<<begin>>> length = %d", length));
			
			if(isStart)
			{
				decodeManchester.Clear();
			}
			for(int i = 0; i < length; i++)
			{
				
				val = in_buffer[i];
								
				// skip samples whose amplitude is below AVG_V
				if(Math.abs(val) < AVG_V) continue;
				
				//Sample value 0, 1
				SampleValue = (val >= 0) ? 0 : 1;		
				
				//Sample one bit half time
				if(Build.MODEL.equalsIgnoreCase("LT22i"))
				{
					HALF_BIT_TIME_IN = 10*2;
					TOLERANCE_TIME = 5;
				}
				else
					HALF_BIT_TIME_IN = ONE_BIT_TIME_IN / 2;
				
				// At default timing (half 5, tolerance 2), a run of 3 to 7 samples that ends here
				// emits its value once; a run of 2 is dropped.
				if(SampleValue != Save_SampleValue)
				{
					if(SampleCount >= HALF_BIT_TIME_IN - TOLERANCE_TIME && SampleCount <= HALF_BIT_TIME_IN + TOLERANCE_TIME)
						decodeManchester.Add(Save_SampleValue);
					
					Save_SampleValue = SampleValue;
					SampleCount = 1;					
				}else
				{					
					SampleCount++;
					// A 10-sample run emits at sample 5, resets the count, and emits again at
					// sample 10; the count of 0 seen at the next change then falls outside the
					// tolerance and emits nothing more.
					if(SampleCount == HALF_BIT_TIME_IN)
					{
						decodeManchester.Add(SampleValue);
						
						SampleCount = 0;
					}
				}
			}	
			
			if(decodeManchester.getIsDecodeDone()) 
			{
				// Sent once per read, however many bytes that read completed.
				SendMessage(MSG_RECEIVE_DONE, 0, 0, null);

				if(IS_DEBUG)
					Log.v("Decode_Manchester()", "***MSG_RECEIVE_DONE");
			}
			if(IS_DEBUG)
			{
				// ManchesterToString drains the symbol queue, so each debug line shows only the
				// symbols added since the previous one.
				String str = decodeManchester.ManchesterToString();
				Log.v("Decode_Manchester()", "decode string = " + str);
			}
			if(IS_DEBUG)
				Log.v("Decode_Manchester()", String.format("<<<end>>>"));

			// Stays true from the first decoded byte until the decoder is next cleared.
			return decodeManchester.isDecodeProc;
		}
		
		/**
		 * Pairs the half-bit symbols into bits and steps through sync, start bit, eight data bits
		 * and stop bit; when a pair fails, it drops one symbol and slides by half a bit to
		 * realign.
		 */
		private class CDecodeManchester
		{
			private boolean isDecodeDone = false;
			private boolean isSyncCome = false;
			private boolean isStartBit = false;
			private boolean isStopBit = false;
			public boolean isDecodeProc = false;
			public boolean isDataBit1  = false;
			public boolean isDataBit0  = false;
			
			private int SyncCount = 0;
			private int bitCount = 0;
			private int byteValue = 0;
			private int bit1 = 0;
			private int bit2 = 0;
			
			private int valueCount = 0;
			private int[] buffer = new int[2];
			private CQUEUE manchester_decode_queue;
			
			/**
			 * in_buffer_size is already set here, because Start builds this thread only after Init
			 * has created the recorder.
			 */
			public CDecodeManchester(){manchester_decode_queue = new CQUEUE(in_buffer_size); }
			
			public void Clear()
			{
				isDecodeProc = false;
				isDecodeDone = false;
				isSyncCome = false;
				isStartBit = false;
				isStopBit = false;
				
				SyncCount = 0;
				bitCount = 0;
				byteValue = 0;
				bit1 = 0;
				bit2 = 0;
				
				valueCount = 0;
				manchester_decode_queue.Clear();
			}

			/**
			 * Every symbol is also logged to manchester_decode_queue, and a pair is judged only
			 * when the second symbol arrives.
			 */
			public void Add(int value)
			{
				//manchester decode
				manchester_decode_queue.Add(value);
				buffer[valueCount++] = value;

				if(valueCount < 2) return;
				
				valueCount = 0; //Reset
				bit1 = (buffer[0] == 1) ? 1 : 0;
				bit2 = (buffer[1] == 1) ? 1 : 0;
				
				
				// Sync is found only once until Clear; later bytes in the same stream go straight
				// to start-bit search.
				if(!isSyncCome)
				{									
					if(bit1 == 0 && bit2 == 1)
					{
						SyncCount++;
					}else
					{
						SyncCount = 0;
						buffer[0] = buffer[1];
						valueCount = 1;
					}	
					
					isSyncCome = (SyncCount == SYNC_MIN_COUNT);
					if(isSyncCome && IS_DEBUG)
						Log.v("Decode_Manchester()", "isSyncCome = true");
					
				}else if(!isStartBit)
				{
					
					// For the listed models, or when readMODEL or frequency apply, the meanings
					// are swapped: start (0,1), 1 = (0,1), 0 = (1,0), stop (1,0); otherwise start
					// (1,0), 1 = (1,0), 0 = (0,1), stop (0,1).
					if(Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
							|| Build.MODEL.equalsIgnoreCase("GT-I9000") || Build.MODEL.equalsIgnoreCase("GT-I9300")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305") || Build.MODEL.equalsIgnoreCase("GT-I9300T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305N") || Build.MODEL.equalsIgnoreCase("GT-I9305T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9308") || Build.MODEL.equalsIgnoreCase("GT-I9082")
							|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b") || Build.MODEL.equalsIgnoreCase("Nexus S")
							|| Build.MODEL.equalsIgnoreCase("HTC Desire") || Build.MODEL.equalsIgnoreCase("Nexus one")
							|| Build.MODEL.equalsIgnoreCase("GT-N7100"))
						isStartBit = (bit1 == 0 && bit2 == 1);
					else
						isStartBit = (bit1 == 1 && bit2 == 0);

					if(!isStartBit)
					{
						buffer[0] = buffer[1];
						valueCount = 1;
					}
					else
					{
						byteValue = 0;
					}

				}else if(bitCount < 8)
				{
					if(Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
							|| Build.MODEL.equalsIgnoreCase("GT-I9000") || Build.MODEL.equalsIgnoreCase("GT-I9300")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305") || Build.MODEL.equalsIgnoreCase("GT-I9300T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305N") || Build.MODEL.equalsIgnoreCase("GT-I9305T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9308") || Build.MODEL.equalsIgnoreCase("GT-I9082")
							|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b") || Build.MODEL.equalsIgnoreCase("Nexus S")
							|| Build.MODEL.equalsIgnoreCase("HTC Desire") || Build.MODEL.equalsIgnoreCase("Nexus one")
							|| Build.MODEL.equalsIgnoreCase("GT-N7100"))
					{
						isDataBit1 = (bit1 == 0 && bit2 == 1);
						isDataBit0 = (bit1 == 1 && bit2 == 0);
					}
					else
					{
						isDataBit1 = (bit1 == 1 && bit2 == 0);
						isDataBit0 = (bit1 == 0 && bit2 == 1);
					}

					// Bits are shifted in most significant first, matching Manchester_Encode: the
					// pairs for 1,0,1,0,0,1,0,1 give 0xA5, which is 165.
					if(isDataBit1)
					{
						byteValue = (byteValue << 1) | 1;
						bitCount++;
					}else if(isDataBit0)
					{
						byteValue = (byteValue << 1);
						bitCount++;
					}else
					{
						// A (0,0) or (1,1) pair drops the partial byte and returns to start-bit
						// search; sync is kept.
						byteValue = 0;
						isStartBit = false;
						bitCount = 0;
						buffer[0] = buffer[1];
						valueCount = 1;

					}
					
				}else
				{
					//Stop Bit bitCount == 8
					if(Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
							|| Build.MODEL.equalsIgnoreCase("GT-I9000") || Build.MODEL.equalsIgnoreCase("GT-I9300")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305") || Build.MODEL.equalsIgnoreCase("GT-I9300T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9305N") || Build.MODEL.equalsIgnoreCase("GT-I9305T")
							|| Build.MODEL.equalsIgnoreCase("GT-I9308") || Build.MODEL.equalsIgnoreCase("GT-I9082")
							|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b") || Build.MODEL.equalsIgnoreCase("Nexus S")
							|| Build.MODEL.equalsIgnoreCase("HTC Desire") || Build.MODEL.equalsIgnoreCase("Nexus one")
							|| Build.MODEL.equalsIgnoreCase("GT-N7100"))
						isStopBit = (bit1 == 1 && bit2 == 0);
					else
						isStopBit = (bit1 == 0 && bit2 == 1);

					if(isStopBit)
					{
						// Only a valid stop bit delivers the byte. isDecodeDone then stays true
						// until the next read, and isDecodeProc until Clear.
						Decode_queue.Add(byteValue);
						if(IS_DEBUG)
							Log.v("Decode_Manchester()", "Decode Value = " + String.valueOf(byteValue));

						isDecodeDone = true;
						isDecodeProc = true;

					}
					else
					{
						buffer[0] = buffer[1];
						valueCount = 1;
					}

					// Whether or not the stop bit was valid, the next pair is tested as a start
					// bit.
					byteValue = 0;
					isStopBit = false;
					isStartBit = false;
					bitCount = 0;
				}
			}
			
			public boolean getIsDecodeDone(){return isDecodeDone;}
			/**
			 * Any value other than 1 is written as "0".
			 */
			public String ManchesterToString()
			{
				StringBuilder builder = new StringBuilder();
				int value;
				while(true)
				{
					if(!manchester_decode_queue.HasData()) break;
					
					try{	value = manchester_decode_queue.Pool();}
					catch(Exception e)
					{ break;}
					
					if(value == 1)
						builder.append("1");
					else
						builder.append("0");
				}
				
				return builder.toString();
			}			
		}

		public void Stop()
		{
			bStop = true;
		}
	}
	
	/**
	 * onMessage is called on the recording thread, with MSG_RECEIVE_DONE, zero for both parameters
	 * and an empty string.
	 */
	public interface OnMessageListener
	{
		public abstract void onMessage(int i_msg, int wparam, int lparam, String obj);
	}
}
