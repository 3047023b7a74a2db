/*
 * Tests the two waveform views of the generated album and the cuts made in them. A left click on
 * the upper view at second x loads the lower view with the 8 s from x - 4, which is 1200 columns
 * of 1/150 s, and plays it. Label 2 shows the play time and label 3 the latest cut. Cuts, silence
 * candidates and red marks are read from the frame's fields: "boundList" in 1/150 s, "levList2" by
 * lower-view column and "levList1" by second.
 */
package com.dalsavan.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ViewTest {
	private Gui gui;
	/**
	 * The views of the first and second scroll panes, taken once after the album is open.
	 */
	private Component upper, lower;

	@Before
	public void setUp() throws Exception {
		gui = new Gui();
		gui.open(Gui.album(new File("view"), "album.wav"));
		upper = gui.view(0);
		lower = gui.view(1);
	}

	@After
	public void tearDown() throws Exception {
		gui.dispose();
	}

	/** Left-click on the upper view at second x, and wait until the lower view is drawn and playing. */
	private void listenAt(int x) throws Exception {
		gui.click(upper, x, MouseEvent.BUTTON1);
		Gui.waitFor(() -> {
			String t = gui.label(2);
			// "Time: 00:" is 9 characters, so characters 9 and 10 are the seconds; any other text
			// gives -1, which falls outside the range for each x used here.
			int s = t.startsWith("Time: 00:") ? Integer.parseInt(t.substring(9, 11)) : -1;
			// Accepts any time in [x - 4, x + 4), the span the click loads; for x = 11 that is 7
			// to 14 s.
			return x - 4 <= s && s < x + 4 ? true : null;
		});
	}

	private Map<Long, Short> candidates() {
		return gui.list("levList2");
	}

	private List<Long> cuts() {
		return gui.list("boundList");
	}

	@Test
	public void upperViewClickShowsAndPlaysEightSecondsThatPauseAndPlayControl() throws Exception {
		listenAt(11);
		// 8 s at 150 columns per second.
		assertEquals(1200, lower.getPreferredSize().width);
		// the silence starting at 10.6 s lies 3.6 s into the window from 7 s: column 540
		long c = candidates().keySet().iterator().next();
		assertEquals(1, candidates().size());
		assertTrue(String.valueOf(c), 539 <= c && c <= 542);
		String t = gui.label(2);
		// Playing starts at the window start, 7 s, and may have reached 8 s by now.
		assertTrue(t, t.startsWith("Time: 00:07;") || t.startsWith("Time: 00:08;"));
		// A label that changes within 3 s shows the clip is playing.
		assertTrue(Gui.within(3000, () -> !t.equals(gui.label(2))));

		Thread.sleep(1000);
		gui.press("Pause");
		Thread.sleep(500);
		String paused = gui.label(2);
		Thread.sleep(800);
		// The time is held over 800 ms while paused.
		assertEquals(paused, gui.label(2));

		gui.press("Pause");
		// A second Pause resumes from where play stopped.
		assertTrue(Gui.within(3000, () -> !paused.equals(gui.label(2))));

		Thread.sleep(1000);
		gui.press("Play");
		// Play starts over from the window start at 7 s.
		assertTrue(Gui.within(3000, () -> gui.label(2).startsWith("Time: 00:07;")));
		String again = gui.label(2);
		assertTrue(Gui.within(3000, () -> !again.equals(gui.label(2))));

		// Play again while the clip that Play built still plays: the new one's position moves on
		gui.press("Play");
		Thread.sleep(1000);
		String replayed = gui.label(2);
		assertTrue(Gui.within(3000, () -> !replayed.equals(gui.label(2))));
	}

	@Test
	public void lowerViewClickAddsDragMovesAndRightClickRemovesACut() throws Exception {
		listenAt(11);
		gui.click(lower, 300, MouseEvent.BUTTON1);
		// 300 columns of 1/150 s after the window start at 7 s
		assertEquals(List.of(1350L), cuts());
		assertEquals("00:09;00.0F", gui.label(3));

		// Pressing at 302, near the cut at 300, takes that cut, and the release at 400 sets it to
		// 1050 + 400 = 1450, which is 9 s plus 50 of 75 frames.
		gui.mouse(lower, MouseEvent.MOUSE_PRESSED, 302, MouseEvent.BUTTON1);
		gui.mouse(lower, MouseEvent.MOUSE_DRAGGED, 350, MouseEvent.BUTTON1);
		gui.mouse(lower, MouseEvent.MOUSE_RELEASED, 400, MouseEvent.BUTTON1);
		assertEquals(List.of(1450L), cuts());
		assertEquals("00:09;50.0F", gui.label(3));

		// A right click 3 columns from the cut at 400 removes it.
		gui.click(lower, 397, MouseEvent.BUTTON3);
		assertEquals(List.of(), cuts());
	}

	@Test
	public void useThisPositionTakesTheOnlyCandidateAndNothingWithoutOne() throws Exception {
		// The window from 1 s to 9 s is all tone, so it holds no candidate.
		listenAt(5);
		assertEquals(0, candidates().size());
		gui.press("Use this Position");
		// There is no change to poll for, so a short sleep gives the press time to act.
		Thread.sleep(300);
		assertEquals(List.of(), cuts());

		listenAt(11);
		long c = candidates().keySet().iterator().next();
		gui.press("Use this Position");
		Gui.waitFor(() -> cuts().isEmpty() ? null : true);
		// The candidate's column plus the window start of 7 s, in 1/150 s.
		assertEquals(List.of(c + 7 * 150), cuts());
	}

	@Test
	public void analyzeCloselyRefinesRedMarksAndRightClickRemovesOne() throws Exception {
		Map<Long, Short> marks = gui.list("levList1");
		// The marks found on opening: the silence near 11 s and the quiet stretch at 24 s.
		assertEquals("[11, 24]", new TreeSet<>(marks.keySet()).toString());
		gui.press("Analyze closely");
		// the quiet stretch at 24 s holds no silence; the gap marked at 11 s starts in second 10
		Gui.waitFor(() -> marks.keySet().equals(java.util.Set.of(10L)) ? true : null);

		// A right click at second 14, 4 s from the mark at 10, keeps it; at second 13, 3 s away,
		// the mark is removed.
		gui.click(upper, 14, MouseEvent.BUTTON3);
		assertEquals(1, marks.size());
		gui.click(upper, 13, MouseEvent.BUTTON3);
		assertEquals(0, marks.size());
	}
}
