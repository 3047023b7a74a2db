package com.dalsavan.wav;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Drives the program the way its user does: main(), buttons, choosers, dialogs and mouse events. */
class Gui {
	/**
	 * A relative path, so the file sits in the working directory of the test run; OutputTest reads
	 * back what the program saves here and deletes it.
	 */
	static final File SETTINGS = new File("BoundSearch.properties");

	final BoundSearch frame;

	/** Starts the program through main(), as a fresh JVM would: the static settings start empty. */
	Gui() throws Exception {
		((Properties)get(null, BoundSearch.class, "conf")).clear();
		// main() runs in this JVM and may show the frame later, so the frame is polled for below.
		BoundSearch.main(new String[0]);
		frame = (BoundSearch)waitFor(() -> {
			// Frame.getFrames() still lists frames of earlier Gui objects; the "old" name keeps
			// them out.
			for(Frame f : Frame.getFrames())
				if(f instanceof BoundSearch && f.isShowing() && !f.getName().equals("old")) return f;
			return null;
		});
	}

	/** Leaves the frame; its name keeps a later Gui from taking it again. */
	void dispose() throws Exception {
		// invokeAndWait, so the frame is gone before the next test starts its own.
		SwingUtilities.invokeAndWait(() -> { frame.setName("old"); frame.dispose(); });
	}

	/**
	 * Must run before a Gui is made for main() to see the text.
	 */
	static void settings(String text) throws Exception {
		java.nio.file.Files.writeString(SETTINGS.toPath(), text);
	}

	/** Presses a button of any showing window, without waiting for what it starts. */
	void press(String text) {
		AbstractButton b = (AbstractButton)waitFor(() ->
				showing(x -> x instanceof AbstractButton && text.equals(((AbstractButton)x).getText())));
		// invokeLater, not invokeAndWait: a click that opens a modal dialog would block this
		// thread until someone closed the dialog.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Picks the file in the file chooser that the program shows. */
	void choose(File f) throws Exception {
		JFileChooser ch = (JFileChooser)waitFor(() -> showing(JFileChooser.class));
		// Approving before the chooser's thread waits in the dialog would leave that thread stuck.
		modalWaits();
		SwingUtilities.invokeAndWait(() -> { ch.setSelectedFile(f); ch.approveSelection(); });
	}

	/** Answers the next message or confirm dialog with OK/Yes and returns its title and message. */
	String answer() throws Exception {
		JOptionPane p = (JOptionPane)waitFor(() -> showing(JOptionPane.class));
		modalWaits();
		String s = ((java.awt.Dialog)SwingUtilities.getWindowAncestor(p)).getTitle() + ": " + p.getMessage();
		// Setting the value makes the pane's dialog close itself.
		SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
		// Waits until the dialog is gone, so the next answer() cannot find this same pane again.
		waitFor(() -> p.isShowing() ? null : p);
		return s;
	}

	/** Opens an audio file through the "Wav File" button; a FLAC's two ffmpeg result dialogs are answered. */
	void open(File f) throws Exception {
		press("Wav File");
		choose(f);
		// A FLAC is run through ffprobe and then ffmpeg, and each shows a result dialog in that
		// order.
		if(f.getName().endsWith(".flac")) {
			assertTrue(answer().startsWith("ffprobe:Process result"));
			assertTrue(answer().startsWith("ffmpeg:Process result"));
		}
		waitFor(() -> "loaded".equals(label(3)) ? true : null);
	}

	/**
	 * Waits until each thread that shows a modal dialog waits in it. A dialog shown off the event
	 * thread and closed before then leaves that thread waiting for good.
	 */
	static void modalWaits() {
		waitFor(() -> {
			for(StackTraceElement[] st : Thread.getAllStackTraces().values()) {
				String t = java.util.Arrays.toString(st);
				// A thread inside Dialog.show that has not reached WaitDispatchSupport.enter has
				// not yet started its modal wait.
				if(t.contains("java.awt.Dialog.show(") && !t.contains("java.awt.WaitDispatchSupport.enter(")) return null;
			}
			return true;
		});
	}

	String label(int n) {
		return ((JLabel)get(frame, BoundSearch.class, "label" + n)).getText();
	}

	/** The upper (n = 0) or lower (n = 1) view: the scroll panes' views. */
	Component view(int n) {
		List<Component> l = new ArrayList<>();
		// collect() walks depth-first in add order, so index 0 is the first scroll pane found.
		collect(frame, x -> x instanceof JScrollPane, l);
		return ((JScrollPane)l.get(n)).getViewport().getView();
	}

	void mouse(Component c, int id, int x, int button) throws Exception {
		// Any button other than BUTTON1 gets the BUTTON3 mask.
		int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		// Release and click carry no down mask because the button is up by then. Since this uses
		// invokeAndWait, the listeners have run when it returns.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : mask, x, 50, 1, false, button)));
	}

	/** A full click: press, release and click at x. */
	void click(Component c, int x, int button) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, button);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, button);
		mouse(c, MouseEvent.MOUSE_CLICKED, x, button);
	}

	/** One of the frame's own lists or arrays, where nothing on screen shows it. */
	@SuppressWarnings("unchecked")
	<T> T list(String name) {
		return (T)get(frame, BoundSearch.class, name);
	}

	/**
	 * o is null for a static field. A missing field fails the test as an AssertionError.
	 */
	static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Component showing(Class<?> type) {
		return showing(type::isInstance);
	}

	/** The first component in a showing window that the predicate takes. */
	static Component showing(Predicate<Component> p) {
		// The first showing window that holds a match wins.
		for(Window w : Window.getWindows())
			if(w.isShowing()) {
				Component c = find(w, p);
				if(c != null) return c;
			}
		return null;
	}

	static Component find(Component c, Predicate<Component> p) {
		List<Component> l = new ArrayList<>();
		collect(c, p, l);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Pre-order: a container is tested before its children.
	 */
	static void collect(Component c, Predicate<Component> p, List<Component> l) {
		if(p.test(c)) l.add(c);
		if(c instanceof Container)
			for(Component x : ((Container)c).getComponents()) collect(x, p, l);
	}

	interface Probe { Object get() throws Exception; }

	/** Polls until the probe gives non-null, for up to 30 s. */
	static Object waitFor(Probe p) {
		// The probe runs at least once, even when it is slow.
		long end = System.currentTimeMillis() + 30000;
		try {
			for(;;) {
				Object o = p.get();
				if(o != null) return o;
				if(end < System.currentTimeMillis()) throw new AssertionError("timed out");
				Thread.sleep(50);
			}
		} catch(AssertionError e) {
			throw e;
		} catch(Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean within(long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for(; System.currentTimeMillis() < end; Thread.sleep(50))
			if(cond.getAsBoolean()) return true;
		// One last check at the deadline, so a condition that becomes true just then still counts;
		// with ms <= 0 this is the only check.
		return cond.getAsBoolean();
	}

	/**
	 * 36 s of 44.1 kHz 16-bit stereo: a 437 Hz tone, silent from 10.6 s to 12.5 s, and a quiet
	 * stretch at level 400 (between 0x80 and 0x300) from 24 s to 25 s.
	 */
	static File album(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		int rate = 44100;
		// 44100 * 36 = 1,587,600 frames of 4 bytes each, which is 6,350,400 bytes.
		int n = rate * 36;
		byte[] b = new byte[n * 4];
		for(int i = 0; i < n; i++) {
			double t = (double)i / rate;
			double amp = (10.6 <= t && t < 12.5) ? 0 : (24 <= t && t < 25) ? 400 : 10000;
			// A peak of 10000 fits a short; both channels get the same sample.
			short v = (short)Math.round(amp * Math.sin(2 * Math.PI * 437 * t));
			for(int c = 0; c < 2; c++) {
				// Little-endian, low byte first, matching bigEndian = false below.
				b[i * 4 + c * 2] = (byte)v;
				b[i * 4 + c * 2 + 1] = (byte)(v >> 8);
			}
		}
		AudioFormat fmt = new AudioFormat(rate, 16, 2, true, false);
		// The stream length is given in frames, not bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), fmt, n), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** A tab-separated title file: the album line, then three tracks with their start times. */
	static File titles(File dir) throws Exception {
		File f = new File(dir, "titles.txt");
		java.nio.file.Files.writeString(f.toPath(), "0\tBest Album\tThe Band\n"
				+ "1\tFirst\tSinger A\t00:00;00.0F\n"
				+ "2\tSecond\tSinger B\t00:12;00.0F\n"
				+ "3\tThird\tSinger C\t00:24;30.0F\n");
		return f;
	}

	/** Opens a title file through the "Title File" button. */
	void openTitles(File f) throws Exception {
		press("Title File");
		choose(f.getAbsoluteFile());
		// The path in l_file2 shows that the chooser's choice has reached the frame.
		waitFor(() -> f.getAbsolutePath().equals(((JLabel)get(frame, BoundSearch.class, "l_file2")).getText()) ? true : null);
		// the label is set first; the file is read after it in the same event
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Saves the dividing scripts and returns the FLAC one. */
	String scripts(File wav) throws Exception {
		press("Save Dividing Script");
		assertTrue(answer().startsWith("Info: Divide-Wave script generated"));
		// Drops only the last extension: "album.flac" becomes "album".
		String name = wav.getName().replaceFirst("\\.[^.]*$", "");
		return java.nio.file.Files.readString(new File(wav.getParentFile(), name + "IntoFlac.sh").toPath());
	}

	/** Runs a command, fails unless it exits 0, and returns what it printed. */
	static String run(File dir, String... cmd) throws Exception {
		// Merging stderr leaves one stream to read. Reading it fully before waitFor keeps a full
		// pipe from blocking the process forever.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(String.join(" ", cmd) + "\n" + out, p.waitFor() == 0);
		return out;
	}
}
