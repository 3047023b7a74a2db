/*
 * Tests what the program writes to disk, driving it through Gui the way a user would. Each test
 * calls openFlac, which has ffmpeg make a FLAC from the generated 36 s album, opens it with the
 * three-track title file and sets the gui field that tearDown disposes. tearDown also deletes the
 * settings file, so each test starts without one. The dividing scripts, the CUE sheet, the
 * temporary WAV and the saved settings are then checked, partly by running sh, ffmpeg and ffprobe,
 * which must be on the path.
 */
package com.dalsavan.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class OutputTest {
	/**
	 * Absolute, because the FLAC script's DIR line is compared with this path as text; the space
	 * in the name shows up inside that quoted line.
	 */
	private final File dir = new File("output", "My Album").getAbsoluteFile();
	private Gui gui;

	@After
	public void tearDown() throws Exception {
		gui.dispose();
		Gui.SETTINGS.delete();
	}

	/** Opens the album as FLAC, which ffmpeg makes from the WAV, and its title file. */
	private File openFlac() throws Exception {
		File flac = new File(dir, "album.flac");
		// -y lets ffmpeg write over a FLAC left by an earlier test, and -v error limits what run
		// collects to errors.
		Gui.run(dir, "ffmpeg", "-y", "-v", "error", "-i", Gui.album(dir, "album.wav").getPath(), flac.getPath());
		// The Gui starts only after both audio files exist, so the chooser can pick the FLAC at
		// once.
		gui = new Gui();
		gui.open(flac);
		gui.openTitles(Gui.titles(dir));
		return flac;
	}

	@Test
	public void dividingScriptsCutTheTracksThatTheFlacScriptMakes() throws Exception {
		File flac = openFlac();
		String sh = gui.scripts(flac);
		assertTrue(sh, sh.startsWith("#!/bin/sh\nFFMPEG=ffmpeg\nDIR=\"" + dir + "\"\n"));
		// Track 2 starts at 12 s and track 3 at 00:24;30, which is 24 s plus 30 of 75 frames, or
		// 24.4 s. So track 2 lasts 24.4 - 12 = 12.4 s.
		assertTrue(sh, sh.contains("$FFMPEG -y -i \"$DIR/album.flac\" -ss 00012.000 -t 00012.400 -vn -c:a flac -ac 2"
				+ " -compression_level 12 -f flac -metadata TITLE=\"Second\" -metadata ARTIST=\"Singer B\""
				+ " -metadata ALBUM=\"Best Album\" -metadata TRACK=\"02/03\" \"./02-Second.flac\"\n"));
		// Track 3 runs from 24.4 s to the end at 36 s, so 36 - 24.4 = 11.6 s.
		assertTrue(sh, sh.contains(" -ss 00024.400 -t 00011.600 "));
		String mp3 = Files.readString(new File(dir, "albumIntoMp3.sh").toPath());
		// The MP3 script cuts track 1 from 0 s up to track 2's start at 12 s.
		assertTrue(mp3, mp3.contains("-ss 00000.000 -t 00012.000 -c:a libmp3lame -ac 2 -q:a 0 -f mp3 -id3v2_version 3"
				+ " -metadata TITLE=\"First\" -metadata ARTIST=\"Singer A\" -metadata ALBUM=\"Best Album\""
				+ " -metadata TRACK=\"01/03\" \"./01-First.mp3\""));
		String m4a = Files.readString(new File(dir, "albumIntoM4a.sh").toPath());
		// The M4A script repeats the artist as AUTHOR.
		assertTrue(m4a, m4a.contains("-c:a libfdk_aac -ac 2 -profile:a aac_he -afterburner 1 -f mp4"
				+ " -metadata TITLE=\"Third\" -metadata ARTIST=\"Singer C\" -metadata AUTHOR=\"Singer C\""));

		// The script writes its tracks as ./NN-Title.flac, so it runs with dir as its working
		// directory.
		Gui.run(dir, "sh", "albumIntoFlac.sh");
		String probe = Gui.run(dir, "ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags=title,track",
				"-of", "compact", "02-Second.flac");
		// Lowered so the tag names match whatever case they are printed in.
		probe = probe.toLowerCase();
		assertTrue(probe, probe.contains("duration=12.4") && probe.contains("title=second") && probe.contains("track=02/03"));
		assertTrue(new File(dir, "01-First.flac").exists());
		assertTrue(new File(dir, "03-Third.flac").exists());
	}

	/**
	 * Making the CUE sheet from a FLAC source first has ffmpeg write album.wav, and the sheet
	 * refers to that WAV.
	 */
	@Test
	public void cueSheetIndexesEveryTrackInTheWavThatFfmpegMakes() throws Exception {
		openFlac();
		gui.press("Create CUE sheet");
		assertTrue(gui.answer().startsWith("ffmpeg:Process result"));
		// The first dialog reports the ffmpeg run that makes album.wav; the second reports the
		// sheet.
		assertTrue(gui.answer().startsWith("Info: CUE sheet created"));
		// The INDEX times copy the title file's minute:second:frame values, and FILE names the WAV
		// rather than the FLAC.
		assertEquals("PERFORMER \"The Band\"\nTITLE \"Best Album\"\nFILE \"album.wav\" WAVE\n"
				+ "  TRACK 01 AUDIO\n    TITLE \"First\"\n    PERFORMER \"Singer A\"\n    INDEX 01 00:00:00\n"
				+ "  TRACK 02 AUDIO\n    TITLE \"Second\"\n    PERFORMER \"Singer B\"\n    INDEX 01 00:12:00\n"
				+ "  TRACK 03 AUDIO\n    TITLE \"Third\"\n    PERFORMER \"Singer C\"\n    INDEX 01 00:24:30\n",
				Files.readString(new File(dir, "album.CUE").toPath()));
		String probe = Gui.run(dir, "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", "album.wav");
		// A full 36 s shows the WAV holds the whole album.
		assertTrue(probe, probe.startsWith("36.0"));

		// a WAV source is the CUE's WAV itself: ffmpeg is not set to write over it
		File wav = new File(dir, "album.wav");
		long size = wav.length();
		gui.open(wav);
		gui.press("Create CUE sheet");
		// Only one dialog appears here, with no ffmpeg result before it.
		assertEquals("Info: CUE sheet created\nalbum.CUE with WAV album.wav", gui.answer());
		// An unchanged size shows the source WAV was left as it was.
		assertEquals(size, wav.length());
	}

	@Test
	public void closingTheWindowDeletesTheTemporaryWavAndSavesTheSettings() throws Exception {
		// 768 is 0x300 in decimal, so the save below shows that the value is read and then written
		// back in hex.
		Gui.settings("coarseSearchLowLevel=768\n");
		openFlac();
		// The temporary WAV that opening the FLAC leaves next to it.
		File temp = new File(dir, "outWave.wav");
		assertTrue(temp.exists());
		// EXIT_ON_CLOSE would end the test JVM after the window's own closing handler has run
		SwingUtilities.invokeAndWait(() -> {
			gui.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			gui.frame.dispatchEvent(new WindowEvent(gui.frame, WindowEvent.WINDOW_CLOSING));
		});
		// Checked right after invokeAndWait, so the delete must happen within the closing event
		// itself.
		assertFalse(temp.exists());
		Properties p = new Properties();
		try(FileReader r = new FileReader(Gui.SETTINGS)) {
			p.load(r);
		}
		assertEquals(dir.getPath(), p.getProperty("lastDir"));
		assertEquals("0x300", p.getProperty("coarseSearchLowLevel"));
		// This key is absent from the starting settings, yet it is saved as 0x100.
		assertEquals("0x100", p.getProperty("fineSearchLowLevel"));
	}
}
