/*
 * Tests WaveData's frame reads on small generated WAV files. wave writes 100 frames in which each
 * sample's first byte is its frame index plus its channel index, then opens the file. The tests
 * check decoded samples through getDataAt and raw bytes through getRawDataAt, reading forward,
 * going back, and asking past the end.
 */
package com.dalsavan.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class WaveDataTest {

	/** 100 frames of 44.1 kHz WAV in which channel c of frame i holds i + c; opened. */
	private static WaveData wave(int bits, int channels) throws Exception {
		File f = new File("wave", bits + "bit" + channels + "ch.wav");
		f.getParentFile().mkdirs();
		// Only each sample's first byte is set, so 16-bit samples have a zero high byte and every
		// value stays below 100 + channels.
		int n = 100, size = bits / 8;
		byte[] b = new byte[n * channels * size];
		for(int i = 0; i < n; i++)
			for(int c = 0; c < channels; c++) b[(i * channels + c) * size] = (byte)(i + c);
		AudioFormat fmt = new AudioFormat(44100, bits, channels, bits == 16, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), fmt, n), AudioFileFormat.Type.WAVE, f);
		WaveData w = new WaveData(f);
		assertTrue(w.open());
		return w;
	}

	@Test
	public void eightBitStereoFramesAreRead() throws Exception {
		WaveData w = wave(8, 2);
		int[] d = new int[2];
		// Frame 5 holds 5 on channel 0 and 6 on channel 1.
		assertTrue(w.getDataAt(5, d));
		assertArrayEquals(new int[] {5, 6}, d);
		assertTrue(w.getDataAt(6, d));
		assertArrayEquals(new int[] {6, 7}, d);
		w.close();
	}

	@Test(timeout = 10000)
	public void rawDataSeeksForwardAndBackAndStopsPastTheEnd() throws Exception {
		WaveData w = wave(16, 2);
		byte[] buf = new byte[8];
		// Two 16-bit stereo frames of 4 bytes each from frame 2; byte 4 begins frame 3, channel 0,
		// so it holds 3.
		assertTrue(w.getRawDataAt(2, 2, buf));
		assertEquals(3, buf[4]);
		assertTrue(w.getRawDataAt(10, 1, buf));
		assertEquals(10, buf[0]);
		// Going back from frame 10 to frame 1 must still read the right frame.
		assertTrue(w.getRawDataAt(1, 1, buf));
		assertEquals(1, buf[0]);
		// Frame 150 lies past the 100 frames, so the read returns false; the test's timeout fails
		// it if a read hangs instead.
		assertFalse(w.getRawDataAt(150, 1, buf));
		w.close();
	}
}
