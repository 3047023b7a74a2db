/*
 * Tests reading title files as tab- or comma-separated text, editing them in the Time List table,
 * and saving them back. setUp gives each test a fresh Gui with the generated album.wav already
 * open. Results are read from the frame's own fields through Gui.list and from the Time List's
 * table model. Edits reach the dividing scripts, and a saved title file read back gives the same
 * titles and cuts.
 */
package com.dalsavan.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TitleTest {
	private final File dir = new File("title");
	private Gui gui;
	private File wav;

	@Before
	public void setUp() throws Exception {
		gui = new Gui();
		wav = Gui.album(dir, "album.wav");
		gui.open(wav);
	}

	@After
	public void tearDown() throws Exception {
		gui.dispose();
	}

	private String titles() {
		StringBuilder b = new StringBuilder();
		// Each entry's first two strings are joined as "title/artist " with a trailing space, for
		// example "First/Singer A ".
		for(String[] t : gui.<List<String[]>>list("titles")) b.append(t[0]).append('/').append(t[1]).append(' ');
		return b.toString();
	}

	/** Opens the Time List and returns its table. */
	private JTable timeList() {
		gui.press("Time List");
		// Polls for the table, because press returns before the window opens.
		return (JTable)Gui.waitFor(() -> Gui.showing(JTable.class));
	}

	private static String rows(JTable t) {
		StringBuilder b = new StringBuilder();
		// One line per model row, in Vector's own form, for example "[1, 00:00;00.0F, First,
		// Singer A]".
		for(Vector<?> v : ((DefaultTableModel)t.getModel()).getDataVector()) b.append(v).append('\n');
		return b.toString();
	}

	/** Closes the Time List as its window's close box does. */
	private static void close(JTable t) throws Exception {
		java.awt.Window w = SwingUtilities.getWindowAncestor(t);
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	public void tabSeparatedTitleFileGivesAlbumTitlesAndCuts() throws Exception {
		// Only the starts of tracks 2 and 3 become cuts; track 1's start at 0 adds none.
		gui.openTitles(Gui.titles(dir));
		assertEquals("[Best Album, The Band]", java.util.Arrays.toString(gui.<String[]>list("album")));
		assertEquals("First/Singer A Second/Singer B Third/Singer C ", titles());
		// 00:12;00 and 00:24;30 in 1/150 s
		assertEquals(List.of(1800L, 3660L), gui.list("boundList"));
	}

	@Test
	public void csvTitleFileKeepsCommasInsideQuotes() throws Exception {
		File csv = new File(dir, "titles.csv");
		// Quoted fields keep their commas, so "Best, Of" and "Hello, World" each stay one cell.
		Files.writeString(csv.toPath(), "0,\"Best, Of\",Band\n1,\"Hello, World\",Singer A\n");
		gui.openTitles(csv);
		JTable t = timeList();
		// Track 1's line has no time, and its row shows 00:00;00.0F.
		assertEquals("[0, Album, Best, Of, Band]\n[1, 00:00;00.0F, Hello, World, Singer A]\n", rows(t));
		close(t);
	}

	@Test
	public void timeListEditsReachTheScriptsAndSaveTitleWritesWhatTitleFileReads() throws Exception {
		gui.openTitles(Gui.titles(dir));
		JTable t = timeList();
		assertEquals("[0, Album, Best Album, The Band]\n[1, 00:00;00.0F, First, Singer A]\n"
				+ "[2, 00:12;00.0F, Second, Singer B]\n[3, 00:24;30.0F, Third, Singer C]\n", rows(t));
		// Row 2 is track 2 and column 2 is its title.
		SwingUtilities.invokeAndWait(() -> t.setValueAt("Zweite", 2, 2));

		File saved = new File(dir, "saved.txt");
		gui.press("Save Title");
		gui.choose(saved.getAbsoluteFile());
		// choose returns before the program writes, so this polls until the file appears.
		Gui.waitFor(() -> saved.exists() ? true : null);
		close(t);
		assertTrue(gui.scripts(wav).contains("-metadata TITLE=\"Zweite\" -metadata ARTIST=\"Singer B\""));

		// Reopening the WAV before reading the saved file; the same titles and cuts then show that
		// Save Title writes the format Title File reads.
		gui.open(wav);
		gui.openTitles(saved);
		assertEquals("First/Singer A Zweite/Singer B Third/Singer C ", titles());
		assertEquals(List.of(1800L, 3660L), gui.list("boundList"));
	}

	@Test
	public void insertedRowHasEmptyCellsThatTheScriptsTake() throws Exception {
		// With no title file, the table holds only the album row and one default track.
		JTable t = timeList();
		// Selects track 1's row, before which Insert puts the new row.
		SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(1, 1));
		gui.press("Insert");
		// Polls until the table grows from 2 rows to 3.
		Gui.waitFor(() -> t.getRowCount() == 3 ? true : null);
		assertEquals("[0, Album, Unknown Album, Unknown Artist]\n[1, , , ]\n"
				+ "[2, 00:00;00.0F, Unknown Title 1, Unknown Artist 1]\n", rows(t));
		close(t);
		// the inserted row is now track 1
		assertTrue(gui.scripts(wav).contains("-metadata TITLE=\"\" -metadata ARTIST=\"\" -metadata ALBUM=\"Unknown Album\""));
	}
}
