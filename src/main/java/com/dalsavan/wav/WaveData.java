/*
 * Reads sample frames from an audio file opened through AudioSystem and scans a frame range for
 * quiet gaps between sounds. open must run first: it reads the format, sizes a one-frame buffer
 * and resets the byte position cpos. getDataAt and getRawDataAt seek by skipping forward from
 * cpos, and a backward seek reopens the stream and skips from its start. analyze and printGraph
 * read every step-th frame and group the reads into blocks. They record in the caller's map, keyed
 * by block index, the quietest block of each silent stretch, and printGraph also draws each
 * block's min and max per channel.
 */
package com.dalsavan.wav;

import static com.dalsavan.wav.BoundSearch.LR_GAP;
import static com.dalsavan.wav.BoundSearch.WAVE_AMP;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WaveData {

	private final String		filename;
	private final File			file;

	private AudioInputStream	istream = null;

	private float				rate;
	private float				frameRate;
	private AudioFormat			audioFormat = null;
	private int					channels = 2;
	private int					frameSize;			// バイト/フレーム
	private int					bits = 16;
	/**
	 * A read whose two channel values both lie within -lowVal..lowVal counts as quiet; setLow
	 * changes the limit.
	 */
	private int					lowVal = 128;

	/**
	 * Turns a frame number into a byte position; 2 channels of 16 bits give 4.
	 */
	private long				stepBytes;
	private boolean				bigEndian = false;		// false: Intel数値(Little Endian)
	private long				offset = 0;
	/**
	 * Bytes consumed from the stream so far, so a seek to frame f skips offset + stepBytes*f -
	 * cpos bytes.
	 */
	private long				cpos = 0;

	private long				frameLength = 0;

	private byte[]				dataBuf = null;

	public WaveData( String name ) {
		filename = name;
		file = new File( filename );
	}

	public WaveData( File file ) {
		filename = file.getPath();
		this.file = file;
	}

	@SuppressWarnings("unused")
	private WaveData() {
		this( "" );
	}

	/**
	 * Returns false only when file is null; an unreadable or unsupported file surfaces as an
	 * exception.
	 */
	public boolean open()
	  throws	UnsupportedAudioFileException,
  				IOException
	{
		if ( file == null ) return false;

		istream = AudioSystem.getAudioInputStream( file );
		frameLength = istream.getFrameLength();
		audioFormat = istream.getFormat();
		channels = audioFormat.getChannels();
		frameRate = audioFormat.getFrameRate();
		frameSize = audioFormat.getFrameSize();

		rate = audioFormat.getSampleRate();
		bits = audioFormat.getSampleSizeInBits();
		bigEndian = audioFormat.isBigEndian();
		System.out.println( String.valueOf(rate) + " Hz  " + String.valueOf(bits) + " bits x " + String.valueOf(channels) + " ch." );
		System.out.println( (bigEndian ? "BIG" : "LITTLE") + " endian" );

		stepBytes = channels * bits / 8;
		cpos = 0;
		offset = 0;
		// Sized to one frame, so each read in getDataAt asks for exactly one frame.
		dataBuf = new byte[frameSize];

		return true;
	}

	public boolean close() {

		if ( istream != null ) {
			try {
				istream.close();
			} catch ( IOException e ) {
				e.printStackTrace();
				// On failure the stream reference is kept and false is returned.
				return false;
			}
			istream = null;
		}

		return true;
	}

	public float getSampleRate() {
		return rate;
	}

	public int getSampleBits() {
		return bits;
	}

	public int getChannels() {
		return channels;
	}

	public String getEndian() {
		return bigEndian ? "BE" : "LE";
	}

	public long getFrameLength() {
		return frameLength;
	}

	public AudioFormat getAudioFormat() {
	    return audioFormat;
	}

	/**
	 * Stream position is tracked in cpos so forward seeks skip only the difference. A backward
	 * seek reopens the file and skips from its beginning, as getDataAt does. A frame at or past
	 * the end returns false.
	 */
	public boolean getRawDataAt( long frame, long length, byte[] buf ) {
		// Computed before the range check; with offset 0, cpos 400 and stepBytes 4, frame 150
		// gives a skip of 200 bytes.
		long		skip = offset + stepBytes * frame - cpos;

		if ( frameLength <= frame ) return false;

		try {

			// 巻き戻しのときの対応：とりあえずリセットして頭から再生
			if ( skip < 0 ) {
				close();
				open();
				cpos = 0;
				skip = offset + stepBytes * frame;
			}

			do {
				// InputStream.skip may skip fewer bytes than asked, so the loop subtracts what was
				// skipped and retries after a 100 ms pause until nothing remains.
				skip -= istream.skip( skip );
				if ( skip <= 0 ) break;

				try {
					Thread.sleep( 100 );
				} catch ( InterruptedException e ) {
				}
			} while( 0 < skip );

			cpos = offset + stepBytes * frame;
			// cpos moves past the bytes actually read, which near the end may be fewer than
			// stepBytes*length.
			cpos += istream.read( buf, 0, (int)(stepBytes * length) );

		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		} catch ( UnsupportedAudioFileException e ) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// 指定 frame のデータを int[] に格納
	public boolean getDataAt( long frame, int[] data )
	  throws	UnsupportedAudioFileException,
  				IOException
	{
		short		val;
		int			c;
		long		skip;

		// open must have run, and data needs one slot per channel.
		if ( istream == null ) {
			System.out.println( "stream closed" );
			return false;
		}
		if ( frameLength <= frame ) {
			System.out.println(  "frame over" );
			return false;
		}

		skip = offset + stepBytes * frame - cpos;

		try {

			// 巻き戻しのときの対応：とりあえずリセットして頭から再生
			if ( skip < 0 ) {
				close();
				// open resets cpos to 0, so the skip becomes the full byte offset of the frame.
				open();
				skip = offset + stepBytes * frame;
			}

			do {
				skip -= istream.skip( skip );
				if ( skip <= 0 ) break;

				try {
					Thread.sleep( 100 );
				} catch ( InterruptedException e ) {
				}
			} while( 0 < skip );

			cpos = offset + stepBytes * frame;

			// Intel byte列(Little endian)
			if ( bigEndian == false ) {
				switch ( bits ) {
				case 8:
					istream.read( dataBuf );
					for ( c=0; c<channels; c++ ) {
						// 8-bit bytes are copied as signed Java bytes, -128..127.
						data[c] = dataBuf[c];
					}
					cpos += channels;
					break;

				case 16:
					istream.read( dataBuf );
					cpos += dataBuf.length;

					for ( c=0; c<channels; c++ ) {
						// Low byte first: bytes 0x34 then 0x12 give 0x1234 = 4660, and the short
						// cast turns bytes 0xFF, 0xFF into -1.
						val = (short)(dataBuf[c*2+1] & 0xff);
						val = (short)((val << 8) | (dataBuf[c*2] & 0xff));
						data[c] = val;
					}
					break;
				}

			// 680x0byte列(Big endian)
			} else {
				switch ( bits ) {
				case 8:
					istream.read( dataBuf );
					for ( c=0; c<channels; c++ ) {
						data[c] = dataBuf[c];
					}
					cpos += channels;
					break;

				case 16:
					istream.read( dataBuf );
					cpos += dataBuf.length;

					for ( c=0; c<channels; c++ ) {
						// High byte first, so the pair 0x12, 0x34 gives 4660.
						val = (short)(dataBuf[c*2] & 0xff);
						val = (short)((val << 8) | (dataBuf[c*2+1] & 0xff));
						data[c] = val;
					}
					break;
				}
			}

		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void setLow( int low ) {
		lowVal = low;
	}

	public void printGraph(
		  Graphics		g,
		  Map<Long, Short> times,
		  long			start_frame,
		  long			end_frame,
		  int			step,
		  int[]			quarter,			// 4(微分音符)等分の各長さのサンプルフレーム数
		  int			shift				// 縦方向の(描画)大きさ調整(1/2^x)
	 )
	 throws	UnsupportedAudioFileException,
	 		IOException
	{
		int				x = 0;
		int				qcount = 0;
		int				q, i;
		boolean			begin_b = true;
		int				tlevel = Integer.MAX_VALUE;
		int				timex = 0;
		boolean			off = false;

		int[]			data = new int[2];
		int[]			min = new int[4];
		int[]			max = new int[4];

		long			m, filter;

		// Same merge distance as in analyze, counted in blocks, but here a block's read count
		// follows quarter, so the span in frames differs.
		filter = (long)rate * 10 / (step * 12);

		times.clear();
		// Moves the origin down by WAVE_AMP so sample value 0 sits on that row, and clamped lines
		// stay within ±WAVE_AMP of it.
		g.translate( 0, WAVE_AMP );
		frames:
		for ( long fpos=start_frame; fpos<end_frame; ) {

			// 微分音符長単位の設定
			min[0] = Short.MAX_VALUE;
			min[1] = Short.MAX_VALUE;
			min[2] = Short.MAX_VALUE;
			min[3] = Short.MAX_VALUE;
			max[0] = Short.MIN_VALUE;
			max[1] = Short.MIN_VALUE;
			max[2] = 0;
			max[3] = 0;
			off = false;

			// 読み込んだサンプル数を、順に巡回する quarter の値と比べる
			for ( q=0, i=0; i<quarter[q] && fpos<end_frame; q=(q+1)%quarter.length, i++, fpos += step ) {

				// A failed read ends the whole scan. The loop bound for i changes on each read as
				// q cycles through quarter; with every entry 3, a block ends after exactly 3
				// reads, or earlier at end_frame.
				if ( ! getDataAt( fpos, data ) ) {
					break frames;
				}

				// qcount is not reset per block, so a quiet run can span blocks; two quiet reads
				// ending one block and three starting the next mark the next block off.
				if ( -lowVal <= data[0] && data[0] <= lowVal
					 && -lowVal <= data[1] && data[1] <= lowVal
				) {
					// 4単位を超えて連続したら無音状態に入ったことにする
					if ( 4 < ++qcount ) {
						off = true;
					}
				} else {
					qcount = 0;
				}

				if ( data[0] < min[0] ) min[0] = data[0];
				if ( data[1] < min[1] ) min[1] = data[1];
				if ( max[0] < data[0] ) max[0] = data[0];
				if ( max[1] < data[1] ) max[1] = data[1];

				m = Math.abs( data[0] );
				if ( m < min[2] ) min[2] = (int)m;
				m = Math.abs( data[1] );
				if ( m < min[3] ) min[3] = (int)m;
				m = Math.abs( data[0] );
				// max[2] and max[3] hold each channel's peak absolute value in the block, which
				// serves as the block's level.
				if ( max[2] < m ) max[2] = (int)m;
				m = Math.abs( data[1] );
				if ( max[3] < m ) max[3] = (int)m;
			} // quarter 単位終了

			// このブロックの状態がかわったら
			if ( off == true ) {
				// 発音中なら記録する
				if ( begin_b == true ) {
					begin_b = false;
					// At block 0 the level is left alone, and the check after this branch sets it
					// from this block instead.
					if ( 0 < x ) {
						tlevel = Math.max( max[2], max[3] );
						timex = x;
					}
				}

			} else {
				// このブロックの頭が無音で発音中なら記録する
				if ( begin_b == false ) {
					// Sound follows a silent stretch, so the quietest block of that stretch is
					// recorded. If it lies within filter blocks of the latest key (the only key at
					// size 1, the largest otherwise), it replaces that key only when its level is
					// lower.
					begin_b = true;
					if ( times.size() < 1 ) {
						times.put( (long)timex, (short)tlevel );
					} else if ( times.size() < 2 ) {
						long pre = times.keySet().iterator().next();
						if ( (timex - pre) < filter ) {
							if ( tlevel < times.get( pre ) ) {
								times.remove( pre );
								times.put( (long)timex, (short)tlevel );
							}
						} else {
							times.put( (long)timex, (short)tlevel );
						}
					} else {
						long pre = Collections.max( times.keySet() );
						if ( (timex - pre) < filter ) {
							if ( tlevel < times.get( pre ) ) {
								times.remove( pre );
								times.put( (long)timex, (short)tlevel );
							}
						} else {
							times.put( (long)timex, (short)tlevel );
						}
					}
				}
			}

			// While in silence, the block with the lowest peak is kept, so timex marks the
			// quietest point of the gap; peaks 90, 40, 60 leave tlevel 40 at the second block.
			if ( begin_b == false ) {
				int v = Math.max( max[2], max[3] );
				if ( v < tlevel ) {
					tlevel = v;
					timex = x;
				}
			}

			// Divides the drawn values by 2^shift; with shift 8, 32767 becomes 127 before
			// clamping.
			min[0] >>= shift;
			min[1] >>= shift;
			max[0] >>= shift;
			max[1] >>= shift;

			g.setColor( Color.blue );
			g.drawLine( x, (min[0] < -WAVE_AMP ? -WAVE_AMP : min[0]), x, (WAVE_AMP < max[0] ? WAVE_AMP: max[0]) );
			// r channel
			g.translate( 0, LR_GAP );
			// The right channel is drawn LR_GAP lower, and the translation is undone before the
			// next column.
			g.setColor( Color.magenta );
			g.drawLine( x, (min[1] < -WAVE_AMP ? -WAVE_AMP : min[1]), x, (WAVE_AMP < max[1] ? WAVE_AMP: max[1]) );
			g.translate( 0, -LR_GAP );

			// One pixel column per block.
			x++;
		} // 全体データ終了

		for ( Map.Entry<Long, Short> e : times.entrySet() ) {
			System.out.println( MessageFormat.format( "({0}, {1})", e.getKey().toString(), e.getValue().toString() ) );
		}

		System.out.println( "printGrapgh end" );
	}

	/**
	 * Runs the same scan as printGraph without drawing, and every block is 12 reads, except a last
	 * one cut short at end_frame.
	 */
	public void analyze(
		  Map<Long, Short> times,
		  long			start_frame,
		  long			end_frame,
		  long			step
	)
	throws	UnsupportedAudioFileException,
			IOException
	{
		int				x = 0;
		int				qcount = 0;
		int				q;
		boolean			begin_b = true;
		int				tlevel = Integer.MAX_VALUE;
		int				timex = 0;
		boolean			off = false;

		int[]			data = new int[2];
		int[]			min = new int[4];
		int[]			max = new int[4];

		long			m, filter;

		// A block spans 12*step frames, so filter blocks cover about rate*10 frames, ten seconds;
		// rate 44100 and step 100 give 441000/1200 = 367 blocks.
		filter = (long)rate * 10 / (step * 12);

		times.clear();
		frames:
		for ( long fpos=start_frame; fpos<end_frame; ) {

			// 微分音符長単位の設定
			min[0] = Short.MAX_VALUE;
			min[1] = Short.MAX_VALUE;
			min[2] = Short.MAX_VALUE;
			min[3] = Short.MAX_VALUE;
			max[0] = Short.MIN_VALUE;
			max[1] = Short.MIN_VALUE;
			max[2] = 0;
			max[3] = 0;
			off = false;

			for ( q=0; q<12 && fpos<end_frame; q++, fpos += step ) {

				if ( ! getDataAt( fpos, data ) ) {
					break frames;
				}

				if ( -lowVal <= data[0] && data[0] <= lowVal
					 && -lowVal <= data[1] && data[1] <= lowVal
				) {
					// 4単位を超えて連続したら無音状態に入ったことにする
					if ( 4 < ++qcount ) {
						off = true;
					}
				} else {
					qcount = 0;
				}

				if ( data[0] < min[0] ) min[0] = data[0];
				if ( data[1] < min[1] ) min[1] = data[1];
				if ( max[0] < data[0] ) max[0] = data[0];
				if ( max[1] < data[1] ) max[1] = data[1];

				m = Math.abs( data[0] );
				if ( m < min[2] ) min[2] = (int)m;
				m = Math.abs( data[1] );
				if ( m < min[3] ) min[3] = (int)m;
				m = Math.abs( data[0] );
				if ( max[2] < m ) max[2] = (int)m;
				m = Math.abs( data[1] );
				if ( max[3] < m ) max[3] = (int)m;
			} // quarter 単位終了

			// このブロックの状態がかわったら
			if ( off == true ) {
				// 発音中なら記録する
				if ( begin_b == true ) {
					begin_b = false;
					if ( 0 < x ) {
						tlevel = Math.max( max[2], max[3] );
						// timex counts blocks, so block k starts at frame start_frame + 12*step*k.
						timex = x;
					}
				}

			} else {
				// このブロックの頭が無音で発音中なら記録する
				if ( begin_b == false ) {
					begin_b = true;
					if ( times.size() < 1 ) {
						times.put( (long)timex, (short)tlevel );
					} else if ( times.size() < 2 ) {
						long pre = times.keySet().iterator().next();
						if ( (timex - pre) < filter ) {
							if ( tlevel < times.get( pre ) ) {
								times.remove( pre );
								times.put( (long)timex, (short)tlevel );
							}
						} else {
							times.put( (long)timex, (short)tlevel );
						}
					} else {
						long pre = Collections.max( times.keySet() );
						if ( (timex - pre) < filter ) {
							if ( tlevel < times.get( pre ) ) {
								times.remove( pre );
								times.put( (long)timex, (short)tlevel );
							}
						} else {
							times.put( (long)timex, (short)tlevel );
						}
					}
				}
			}

			if ( begin_b == false ) {
				int v = Math.max( max[2], max[3] );
				if ( v < tlevel ) {
					tlevel = v;
					timex = x;
				}
			}

			x++;
		} // 全体データ終了

		for ( Map.Entry<Long, Short> e : times.entrySet() ) {
			System.out.println( MessageFormat.format( "({0}, {1})", e.getKey().toString(), e.getValue().toString() ) );
		}

		System.out.println( "analyze end" );
	}
}
