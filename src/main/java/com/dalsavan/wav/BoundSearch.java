/*
 * Finds song boundaries in a long WAV or FLAC recording, then writes shell and batch scripts and a
 * CUE sheet that split it into tagged tracks. A file WaveData cannot open is probed with ffprobe
 * and converted to a temporary WAV with ffmpeg. WaveData then draws a one-pixel-per-second
 * overview on canvas1 and is handed levList1, whose keys are drawn as red candidate lines.
 * Clicking the overview starts a background worker, tracked through loadThread, that loads an
 * 8-second window into canvas2 at 150 pixels per second and plays it as a looping Clip; the user
 * adds, drags or removes cut positions there, and they are kept in boundList. A title file and the
 * Time List dialog fill album and titles, which saveDivideScript, createCUE and openTimeList read
 * together with the sorted boundList.
 */
package com.dalsavan.wav;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * 
 * WAVファイルで楽曲の切り出しポイントを発見するツール
 * 配信されたWAVやFLACから曲の区切りを見つけて、
 * MP3（LAME）/M4A（AAC）/FLAC形式とタグを同時に展開するスクリプト生成
 *
 */
public class BoundSearch extends javax.swing.JFrame implements Runnable, LineListener, TimeListDlg.CloseListener {
	private static final long serialVersionUID = 1L;

	/**
	 * 表示画面自体の縦幅
	 */
	private static final int FRAME_HEIGHT = 850;
	
	/**
	 * Canvasに表示する波形Imageの振れ幅 (半振幅)
	 */
	public static final int WAVE_AMP = 96;
	/**
	 * Canvasに表示する波形Imageの高さ
	 */
	public static final int GRAPHIC_HEIGHT = WAVE_AMP * 4;
	/**
	 * Canvasに表示する波形Imageの波の縦位置（上下の台地の高さ)
	 */
	public static final int LR_GAP = GRAPHIC_HEIGHT / 2;
	
	
	// ***************** Swing Form Components *****************
	private javax.swing.JButton btnTimeList;
	private javax.swing.JButton btnAnalyze;
	private javax.swing.JButton btnOpen1;
	private javax.swing.JButton btnOpen2;
	private javax.swing.JButton btnPause;
	private javax.swing.JButton btnPlay;
	private javax.swing.JButton btnSave;
	private javax.swing.JButton btnCUE;
	private javax.swing.JButton btnUse;
	private javax.swing.JPanel canvas1;
	private javax.swing.JPanel canvas2;
	private javax.swing.JLabel l_file1;
	private javax.swing.JLabel l_file2;
	private javax.swing.JLabel label1;
	private javax.swing.JLabel label2;
	private javax.swing.JLabel label3;
	private javax.swing.JPanel pnlFile;
	private javax.swing.JPanel pnlRow;
	private javax.swing.JPanel pnlLabels;
	private javax.swing.JPanel pnlButtons;
	private javax.swing.JPanel pnlView;
	private javax.swing.JPanel pnlWavFile;
	private javax.swing.JPanel pnlTtlFile;
	private javax.swing.JPanel pnlCtrl;
	private javax.swing.JScrollPane scrollPane1;
	private javax.swing.JScrollPane scrollPane2;
	
	/**
	 * Serves both as a Swing chooser filter and as a java.io.FileFilter, matching the whole file
	 * name against a regular expression; the description is the text the chooser shows in its type
	 * list.
	 */
	protected static class MyFileFilter extends FileFilter implements java.io.FileFilter {
		private final String regex;
		private final String description;
		public MyFileFilter(String regex, String description) {
			super();
			this.regex = regex;
			this.description = description;
		}
		@Override
		public boolean accept(File f) {
			// Directories pass so the chooser can still navigate into folders.
			if(f.isDirectory()) return true;
			// String.matches needs the whole name to fit, so with the wave pattern "take.wav" and
			// "TAKE.WAV" pass while "take.Wav" does not.
			if(f.getName().matches(regex)) return true;
			return false;
		}

		@Override
		public String getDescription() {
			return description;
		}
		
	}
	private static final MyFileFilter wavFileFilter = new MyFileFilter(".+\\.(wav|WAV)", "Wave files");
	private static final MyFileFilter flacFileFilter = new MyFileFilter(".+\\.(flac|FLAC)", "FLAC files");
	private static final MyFileFilter txtFileFilter = new MyFileFilter(".+\\.(txt|TXT|csv|CSV|tsv|TSV)", "Text|CSV|TSV files");
	private static final MyFileFilter[] audioFilter = {wavFileFilter, flacFileFilter};
	private static final MyFileFilter[] textFilter = {txtFileFilter};
	
	// ********************************************************
	
	private static final int PLAY_NULL = 0;
	private static final int PLAY_ON = 1;
	private static final int PLAY_PAUSE = 2;
	private static final int PLAY_END = 3;
	private static final int FRAME_UNIT = 0;	//サンプルフレーム単位 (sample rate基準)
	private static final int CDDA_FRAME_UNIT = 1;	//cue-sheet representation mm:ss;ff (ff=0-74)
	private static final int FRAME_IN_ARRAY = 4410;
	/**
	 * Shared by the constructor, which loads it from BoundSearch.properties in the working
	 * directory, and exitForm, which writes lastDir and both search levels back to the same file.
	 */
	private static final Properties conf = new Properties();
	
	private static final String osName = System.getProperty("os.name");
	private static final String osArch = System.getProperty("os.arch");

	/**
	 * Matches cue-style "mm:ss;ff" text followed by anything, e.g. "03:25;10.0F" as printed by
	 * cddaTime; parseCdda reads the three groups as minutes, seconds and 1/75-second frames.
	 */
	private static final Pattern pattern = Pattern.compile("(\\d+)\\:(\\d+);(\\d+).*");
	/** MSYS2インストールルート */
	private String msys2Path;
	/** 環境変数PATHの追加設定文字列 */
	private String mingwPath;
	/** FFmpeg実体のPATH */
	private String ffmpegPath;
	/** FFprobe実体のPATH */
	private String ffprobePath;
	/**
	 * Start folder of the file chooser; selectFile moves it to the folder of each chosen file, and
	 * it is persisted on exit.
	 */
	private String lastDir = "./";
	/** 粗い探索の下限レベル */
	private int coarseLow = 0x300;
	/** 細かい探索の下限レベル */
	private int fineLow = 0x100;
	/**
	 * Format of the opened wave, copied from wdata[0] in openWave; frameSize is bytes per sample
	 * frame, so 2 channels of 16 bits give 4.
	 */
	private long frameLen;
	private int channels;
	private int frameSize;
	private float rate;
	private int bits;
	/** 入力ファイルの本来のサンプリングレート (ffprobeの結果から取得) */
	private int originalRate;
	/**
	 * Canvasに表示された波形の表示開始位置 (frame unit)
	 */
	private volatile long startPos1 = 0;
	/**
	 * Canvasに表示された波形の表示終了位置 (frame unit)
	 */
	private volatile long endPos1 = 0;
	/**
	 * Set to the sample rate when a file is opened.
	 */
	private int hscale = 11025;
	/**
	 * canvas1 x (one pixel per second) at the centre of the window loaded into canvas2, after
	 * clamping; -1 until the overview is clicked, which keeps canvasPaint from drawing the
	 * highlight band.
	 */
	private volatile int playStartX = -1;
	/**
	 * Index 0 holds the chosen audio file, index 1 the title file.
	 */
	private String[] filePath = new String[2];
	/**
	 * Index 1 holds the WAV that ffmpeg converted into; it is deleted on the next open and on
	 * exit. Index 0 is only checked for deletion in exitForm.
	 */
	private File[] waveTempFile = new File[2];
	/**
	 * Identity token for the background worker: run, clipStart and loadWave keep working only
	 * while the current thread equals this field, so setting it to null or to a new Thread makes
	 * the old worker stop or do nothing.
	 */
	private volatile Thread loadThread = null;
	/**
	 * One of PLAY_NULL, PLAY_ON, PLAY_PAUSE or PLAY_END. It is written by clipStart, loadWave,
	 * openWave, the Play button and the Clip callback update, and read by the Pause button and
	 * clipStart to decide whether to seek.
	 */
	private volatile int playState = PLAY_NULL;
	/**
	 * canvas2表示画像中に映す黒いマーカーの横位置
	 */
	private volatile int playingPos = 0;
	/**
	 * Frame offset inside the loaded 8-second window, kept by clipStart and the Pause button and
	 * used to resume playback.
	 */
	private volatile long framePos = 0;
	/**
	 * canvas2 x of the bar being dragged, drawn by zoomPaint while it is 0 or more; -1 when there
	 * is none.
	 */
	private int draggingBar = -1;
	private boolean dragging = false;
	private javax.sound.sampled.Line spdif = null;
	private WaveData[] wdata = {null, null};
	private volatile Image graph = null;
	private volatile Image zoom = null;
	private volatile javax.sound.sampled.Clip clip = null;
	
	/**
	 * Candidates on the overview. The keys are canvas1 x positions, which are whole seconds, drawn
	 * as red lines. analyzeAll rewrites the map on a worker thread while canvasPaint iterates it
	 * on the event thread.
	 */
	private Map<Long, Short> levList1 = new  ConcurrentHashMap<>();
	/**
	 * Fine candidates inside the current 8-second window. The keys are canvas2 x positions, one
	 * pixel per 1/150 second, drawn as red lines by zoomPaint.
	 */
	private Map<Long, Short> levList2 = new  ConcurrentHashMap<>();
	/**
	 * Cut positions in absolute 1/150-second units, two per CD frame, so 60 s is 9000. The list is
	 * unsorted while editing and is sorted by the script, CUE and time-list writers. Halving a
	 * value gives CD frames for display and for the CUE sheet.
	 */
	private List<Long> boundList = new ArrayList<Long>();
	/**
	 * Index 0 is the album title, index 1 the album artist; filled from the title file's id-0 row
	 * or from the Time List dialog.
	 */
	private String[] album = {"Unknown Album", "Unknown Artist"};
	/**
	 * 各曲のアーティスト＋曲名のリスト
	 */
	private List<String[]> titles = new ArrayList<String[]>();
	/**
	 * Rows of id, start time, title and artist handed to TimeListDlg; row 0 is the album.
	 */
	private String[][] playList;

	
	
	/** 
	 * Creates new form BoundSearch 
	 **/
	public BoundSearch() {
		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		
		// The properties file is optional: a missing file is ignored, and every setting then keeps
		// the default given below.
		try(FileReader r = new FileReader("./" + getClass().getSimpleName() + ".properties")) {
			conf.load(r);
		} catch (FileNotFoundException e2) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		lastDir = conf.getProperty("lastDir", lastDir);
		ffmpegPath = conf.getProperty("ffmpegPath", "ffmpeg");
		ffprobePath = conf.getProperty("ffprobePath", "ffprobe");
		msys2Path = conf.getProperty("msys2Path", "C:/msys64");
		// Both MSYS2 binary folders are put in front of PATH for child processes on non-Linux
		// systems; see runCmmd and copyFile.
		mingwPath = msys2Path + "/usr/local/bin;" + msys2Path + "/mingw64/bin;";
		try {
			// A level may be written as hex with a 0x prefix or as decimal, so "0x300" and "768"
			// are the same. A bad value stops parsing there, and any field not yet parsed keeps
			// its default.
			String s = conf.getProperty("coarseSearchLowLevel", "0x300");
			if(s.startsWith("0x"))
				coarseLow = Integer.parseInt(s.substring(2), 16);
			else 
				coarseLow = Integer.parseInt(s);
			s = conf.getProperty("fineSearchLowLevel", "0x100");
			if(s.startsWith("0x"))
				fineLow = Integer.parseInt(s.substring(2), 16);	
			else 
				fineLow = Integer.parseInt(s);
		} catch(NumberFormatException ex) {
		}
		
		initComponents();
	}
	
	/**
	 * UserInterface上のGUI部品の初期化処理
	 */
	private void initComponents() {
		pnlFile = new javax.swing.JPanel();
		pnlWavFile = new javax.swing.JPanel();
		btnOpen1 = new javax.swing.JButton();
		l_file1 = new javax.swing.JLabel();
		pnlTtlFile = new javax.swing.JPanel();
		pnlCtrl = new javax.swing.JPanel();
		btnOpen2 = new javax.swing.JButton();
		l_file2 = new javax.swing.JLabel();
		pnlRow = new javax.swing.JPanel();
		pnlLabels = new javax.swing.JPanel();
		pnlButtons = new javax.swing.JPanel();
		label1 = new javax.swing.JLabel();
		label2 = new javax.swing.JLabel();
		label3 = new javax.swing.JLabel();
		btnTimeList = new javax.swing.JButton();
		btnSave = new javax.swing.JButton();
		btnCUE = new javax.swing.JButton();
		btnAnalyze = new javax.swing.JButton();
		btnPlay = new javax.swing.JButton();
		btnUse = new javax.swing.JButton();
		btnPause = new javax.swing.JButton();
		pnlView = new javax.swing.JPanel();
		scrollPane1 = new javax.swing.JScrollPane();
		// canvas1 shows the whole-file overview; painting is delegated so that the image and the
		// markers come from shared fields.
		canvas1 = new javax.swing.JPanel() {
			private static final long serialVersionUID = 1L;

			public void paint(Graphics g) {
				canvasPaint(g);
			}
		};
		scrollPane2 = new javax.swing.JScrollPane();
		canvas2 = new javax.swing.JPanel() {
			private static final long serialVersionUID = 1L;

			public void paint(Graphics g) {
				zoomPaint(g);
			}
		};

		setTitle("Bound Search");
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent evt) {
				formComponentResized(evt);
			}
		});
		// Runs before EXIT_ON_CLOSE ends the program, so exitForm can delete temporary WAVs and
		// store the settings.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});
		pnlFile.setLayout(new java.awt.GridLayout(1, 2));

		pnlWavFile.setLayout(new java.awt.BorderLayout());
		btnOpen1.setText("Wav File");
		btnOpen1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Opening may run ffprobe and ffmpeg, so the work moves off the event thread;
				// openWave and the error paths restore the default cursor.
				canvas1.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Thread t = new Thread() {
					public void run() {
						btnOpen1ActionPerformed();
					}
				};
				t.start();
			}
		});
		pnlWavFile.add(btnOpen1, java.awt.BorderLayout.WEST);
		pnlWavFile.add(l_file1, java.awt.BorderLayout.CENTER);
		pnlFile.add(pnlWavFile);
		
		pnlTtlFile.setLayout(new java.awt.BorderLayout());
		btnOpen2.setText("Title File");
		btnOpen2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openTitleFile();
			}
		});
		pnlTtlFile.add(btnOpen2, java.awt.BorderLayout.WEST);
		pnlTtlFile.add(l_file2, java.awt.BorderLayout.CENTER);
		pnlFile.add(pnlTtlFile);
		
		pnlCtrl.setLayout(new java.awt.BorderLayout());
		pnlCtrl.add(pnlFile, java.awt.BorderLayout.NORTH);
		
		pnlRow.setLayout(new java.awt.GridLayout(2, 1));
		pnlLabels.setLayout(new java.awt.GridLayout(1, 3));
		label1.setText("");
		pnlLabels.add(label1);
		label2.setText("");
		pnlLabels.add(label2);
		label3.setText("");
		pnlLabels.add(label3);

		pnlRow.add(pnlLabels);
		pnlButtons.setLayout(new java.awt.GridLayout(1, 7));
		btnAnalyze.setText("Analyze closely");
		btnAnalyze.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// analyzeAll scans eight seconds around every candidate, so it runs on its own
				// thread and resets the cursor when done.
				canvas1.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Thread t = new Thread() {
					public void run() {
						analyzeAll(evt);
					}
				};
				t.start();
			}
		});
		pnlButtons.add(btnAnalyze);
		btnTimeList.setText("Time List");
		btnTimeList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openTimeList(evt);
			}
		});
		pnlButtons.add(btnTimeList);
		
		btnSave.setText("Save Dividing Script");
		btnSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveDivideScript(evt);
			}
		});
		pnlButtons.add(btnSave);
		
		btnCUE.setText("Create CUE sheet");
		btnCUE.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// createCUE may convert the source to WAV with ffmpeg, so it runs off the event
				// thread.
				new Thread() {
					public void run() {
						createCUE(evt);
					}
				}.start();
			}
		});
		pnlButtons.add(btnCUE);
		
		btnPlay.setText("Play");
		btnPlay.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnPlayActionPerformed(evt);
			}
		});
		pnlButtons.add(btnPlay);
		btnPause.setText("Pause");
		btnPause.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnPauseActionPerformed(evt);
			}
		});
		pnlButtons.add(btnPause);
		btnUse.setText("Use this Position");
		btnUse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				usePosition(evt);
			}
		});
		pnlButtons.add(btnUse);
		pnlRow.add(pnlButtons);

		pnlCtrl.add(pnlRow, java.awt.BorderLayout.CENTER);
		pnlView.setLayout(new java.awt.GridLayout(2, 1));
		canvas1.setBackground(Color.darkGray);
		canvas1.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				Thread t;
				int x=0;
				int y=0;
				int idx = 0;
				
				Long hit = null;
				
				super.mouseClicked(evt);
				switch(evt.getButton()) {
				case MouseEvent.BUTTON1:
					// Clearing loadThread tells the running worker, which is in clipStart's loop,
					// to stop; the join gives it up to 2 s to finish before the clip is closed.
					t = loadThread;
					loadThread = null;
					if(t != null) {
						try {
							t.join(2000);
						} catch (InterruptedException e) {
						}
					}

					// With clip null, run() takes the loadWave branch and builds a fresh window
					// instead of resuming the old one.
					if(clip != null) {
						clip.close();
						clip = null;
					}
					
					x = evt.getX();
					// x is a second of the recording. It is clamped to 4 s from either end so the
					// 8-second window stays inside the file, and a click past the last second is
					// ignored. For a 300 s file, x = 2 becomes 4 and x = 299 becomes 296.
					if(0 < frameLen && 0 < rate) {
						if(x < 4) x = 4;
						if(x <= (int)(frameLen / (long)rate)) {
							if((int)(frameLen / (long)rate) - 4 < x)
								x = (int)(frameLen / (long)rate) - 4;
							playStartX = x;
							playClip(playStartX);
							canvas1.repaint();
						}
					}
					
					break;
				case MouseEvent.BUTTON2:
				case MouseEvent.BUTTON3:
					x = evt.getX();
					
					// A right or middle click removes the first overview candidate strictly
					// between x-4 and x+4, so at x = 100 any key from 97 to 103 qualifies. When
					// several are near, the map's iteration order decides which one goes.
					idx = x - 4;	//分解能は波形表示サイズによる
					y = x + 4;
					
					for(Long o : levList1.keySet()) {
						if(idx < o && o < y) {
							hit = o;
							break;
						}
					}
					if(hit != null) {
						levList1.remove(hit);
						canvas1.repaint();
					}
		
					break;
				}
			}

			@Override
			public void mousePressed(MouseEvent evt) {
				super.mousePressed(evt);
			}
		});
		
		canvas2.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				Long hit = null;
				long loc = evt.getX();
				
				// Hit tests on canvas2 use a margin of 3 pixels on each side, which is 1/50
				// second.
				int ldx = (int)loc - 3;
				long idx2;
				int bound;
				int rldx = (int)loc + 3;
				
				switch(evt.getButton()) {
				case MouseEvent.BUTTON1:
					// Converts the canvas2 x to absolute 1/150-second units by adding the window
					// start, startPos1 frames times 150 over the rate. At 44100 Hz with the window
					// starting at 116 s, startPos1 is 5115600, so x = 600 gives 17400 + 600 =
					// 18000, which is 120 s.
					idx2 = loc + (startPos1 * 75 * 2 / (long)rate);
					// The contains check matters because Swing delivers mouseReleased before
					// mouseClicked, and mouseReleased has already added the same position.
					if(!boundList.contains(idx2)) {
						boundList.add(idx2);
					}
					// Odd half-frame values round up when halved to CD frames, so 18001 becomes
					// 9001; 9000 CD frames show as "02:00;00.0F".
					label3.setText(cddaTime((idx2 & 1) == 0 ? idx2 >> 1 : (idx2 + 1) >> 1, CDDA_FRAME_UNIT));
					
					canvas2.repaint();
					canvas1.repaint();
					break;
				case MouseEvent.BUTTON2:
				case MouseEvent.BUTTON3:
					// A right or middle click deletes the first bound whose canvas2 x lies within
					// 3 pixels of the click, then repaints both views because bounds are also
					// drawn on the overview.
					for(Long i : boundList) {
						bound = (int)(i - (startPos1 * 75 * 2 / (long)rate));
						if(ldx <= bound && bound <= rldx) {
							hit = i;
							break;
						}
					}
					if(hit != null) {
						boundList.remove(hit);
						canvas2.repaint();
						canvas1.repaint();
					}
				}
			}

			public void mousePressed(MouseEvent evt) {
				int idx = 0;
				int ldx0;
				int rdx0;
				
				switch(evt.getButton()) {
				case MouseEvent.BUTTON1:
					// A left press starts a drag. A bound within 3 pixels is taken out of
					// boundList so that mouseReleased re-adds it at the drop point; with no bound
					// nearby, a new bar is dragged. The do-while(false) only gives the branches a
					// break target.
					int lx0 = evt.getX() - 3;
					do {
						ldx0 = lx0;
						rdx0 = ldx0 + 6;
						draggingBar = -1;
						dragging = false;
						idx = 0;
						for(Long i : boundList) {
							int b = (int)(i - (startPos1 * 75 * 2 / (long)rate));
							if(ldx0 <= b && b <= rdx0) {
								draggingBar = ldx0 + 2;	//center of bar
								dragging = true;
								break;
							}
							idx++;
						}
						if(0 < draggingBar) {
							boundList.remove(idx);
							break;
						} else {
							draggingBar = ldx0 + 2;
							dragging = true;
							break;
						}
					} while(false);
					canvas2.repaint();
					canvas1.repaint();
					
					canvas2.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				// Only a left release places a bound; other buttons just restore the cursor.
				canvas2.setToolTipText("Right-click to remove Yellow-line(Cutting position)");
				
				dragging = false;
				
				switch(evt.getButton()) {
				case MouseEvent.BUTTON1:
					break;
				default:
					canvas2.setCursor(Cursor.getDefaultCursor());
					return;
				}
				
				long lx0 = evt.getX();
				long idx2;
				// A release outside the canvas width (x at or below 0, or at or past the width)
				// adds nothing, so a bound picked up by mousePressed and dropped off the image is
				// gone.
				if(!(0 < lx0 && lx0 < canvas2.getWidth())) {
					canvas2.setCursor(Cursor.getDefaultCursor());
					return;
				}
				idx2 = lx0 + (startPos1 * 75 * 2 / (long)rate);
				if(!boundList.contains(idx2)) {
					boundList.add(idx2);
				}
				label3.setText(cddaTime((idx2 & 1) == 0 ? idx2 >> 1 : (idx2 + 1) >> 1, CDDA_FRAME_UNIT));
				
				canvas2.repaint();
				canvas1.repaint();
				
				draggingBar = -1;
				canvas2.setCursor(Cursor.getDefaultCursor());
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
			}
		});
		
		canvas2.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent evt) {
				// Only a drag started by a left press moves the bar. The label shows the position
				// the bar would get, rounded to CD frames as on release.
				if(!dragging) return;
				
				draggingBar = evt.getX();
				long li = draggingBar + (startPos1 * 75 * 2 / (long)rate);
				label3.setText(cddaTime((li & 1) == 0 ? li >> 1 : (li + 1) >> 1, CDDA_FRAME_UNIT));
				
				canvas2.repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				
			}
		});
		
		scrollPane1.setViewportView(canvas1);
		scrollPane2.setViewportView(canvas2);
		pnlView.add(scrollPane1);
		pnlView.add(scrollPane2);
		add(pnlCtrl, java.awt.BorderLayout.NORTH);
		add(pnlView, java.awt.BorderLayout.CENTER);
		
		// The frame is up to 850 pixels tall, less on a smaller screen, and 16:9 wide plus the
		// window borders, so 850 gives 1511 before insets. It is placed a third of the way into
		// the free screen space.
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		int fh = FRAME_HEIGHT;	//Form Height
		int fw = 0;
		if(screenSize.height < FRAME_HEIGHT) fh = screenSize.height;
		java.awt.Insets insets = getInsets();
		fw = fh * 16 / 9 + insets.left + insets.right;
		fh += insets.top + insets.bottom;
		setBounds((screenSize.width - fw) / 3, (screenSize.height - fh) / 3, fw, fh);
	}
	
	/**
	 * Loads the window from 4 seconds before to 4 seconds after overview second pos, so endPos1 -
	 * startPos1 is 8 × rate frames here, the size loadWave asserts. The new thread runs run(),
	 * which loads because the caller has already closed the clip.
	 */
	private void playClip(int pos) {
		startPos1 = (pos - 4) * ((int)rate);
		endPos1 = (pos + 4) * ((int)rate);
		framePos = 0L;
		canvas1.setToolTipText("Click Right-button to remove Red-lines");
		canvas2.setToolTipText("Click and Drag the boundary position (Wave file will cut at)");
		loadThread = new Thread(this);
		loadThread.start();
	}
	
	/**
	 * Copies a file with cp on Linux and with cmd's copy /V elsewhere, echoing the child's output
	 * to standard output. It returns false only when starting or reading the process throws
	 * IOException.
	 */
	private boolean copyFile(File original, File copy) {
		String c[] = null;
		
		if("Linux".equals(osName)) {
			c = new String[] {"cp", original.getPath(), copy.getPath() };
		} else {
			c = new String[] {"cmd", "/c", "copy", "/V", original.getPath(), copy.getPath() };
		}
        Process p = null;
        BufferedReader ebr = null;
        BufferedReader br = null;
    	String s = null;
        Runtime rt = Runtime.getRuntime();
		try {
			// The child gets PATH as its only environment variable, with the MSYS2 folders in
			// front on non-Linux systems when msys2Path exists.
			String[] env = { "PATH=" + System.getenv("PATH") };
			if(!"Linux".equals(osName) && new File(msys2Path).exists()) {
				env[0] = "PATH=" + mingwPath + System.getenv("PATH");
			}	// 環境変数PATHを上書き
			p = rt.exec(c, env);
			
			ebr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			int deleyCount = 0;
			int linesCount = 0;
			
			// Each 100 ms poll reads at most one line from each stream. Ten polls in a row without
			// output, about a second, end the loop, and any line resets the count.
			for(; deleyCount < 10; ) {
				linesCount = 0;
				
				if(ebr.ready()) {
					do{
						if((s = ebr.readLine()) == null) break;
						++linesCount;
					    System.out.println(s);
					} while(false);
				}
				if(br.ready()) {
					do{
						if((s = br.readLine()) == null) break;
					    ++linesCount;
					    System.out.println(s);
					} while(false);
				}
				
				if(linesCount != 0) deleyCount = 0;
				else ++deleyCount;
				
				// 処理の進捗待ち時間
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			ebr.close();
			br.close();
			
			// waitFor blocks until the process exits, even when the polling loop gave up early.
			try { p.waitFor(); } catch (InterruptedException e) { e.printStackTrace(); }
			
			
			p.destroy();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * MSYS2の未対応文字問題の回避のため、入力ファイルを同ディレクトリの"inFile"+拡張子に名前変更する
	 * @param in: 入力ファイル
	 * @return 名前変更後のファイル。名前変更に失敗した場合は入力ファイル
	 */
	private File renameBaseName(File in) {
		// The extension runs from the last dot and includes the dot; a name without a dot gets no
		// extension. "Live Set.flac" becomes "inFile.flac" in the same folder.
		String extName = "";
		String fn = in.getName();
		int dot = fn.length();
		
		for(; 0 < dot; dot--) {
			if(fn.charAt(dot - 1) == '.') {
				extName = fn.substring(dot - 1);
				break;
			}
		}
		File out = new File(in.getParentFile(), "inFile" + extName);
		
		// On failure the user is told and the original file is returned, so the caller goes on
		// with the path that was not renamed.
		if(!in.renameTo(out)) {
			JOptionPane.showMessageDialog(this, 
			in.getName() + " -> " + out.getName(),
			"Fail to rename file",
			JOptionPane.ERROR_MESSAGE);
			return in;
		}
		return out;
	}
	
	/**
	 * これ以前で{@linkplain #filePath}にwavファイルを設定済みであること。
	 */
	private void openWave() {
		// Resets all window, playback and drag state and the per-file lists before the new format
		// is read; wdata[0] is expected to be opened already by btnOpen1ActionPerformed.
		startPos1 = -1;
		endPos1 = -1;
		playStartX = -1;
		playState = PLAY_NULL;
		playingPos = 0;
		framePos = 0;
		draggingBar = -1;
		dragging = false;
		zoom = null;
		
		// Stopping the clip and clearing loadThread end clipStart's loop before the clip is
		// closed.
		if(clip != null) {
			clip.stop();
			loadThread = null;
			clip.close();
			clip = null;
		}
		// Bounds, fine candidates, album and titles belong to the previous file and are dropped,
		// so the title file has to be opened again.
		levList2.clear();
		boundList.clear();
		album[0] = "Unknown Album";
		album[1] = "Unknown Artist";
		titles.clear();
		
		canvas1.setToolTipText("Now loading wave file...");
		canvas2.setToolTipText("Now loading wave file...");
		label3.setText("Now loading wave file...");
		
		playState = PLAY_NULL;
		
		l_file1.setText(filePath[0]);
		rate = wdata[0].getSampleRate();
		bits = wdata[0].getSampleBits();
		channels = wdata[0].getChannels();
		frameLen = wdata[0].getFrameLength();
		frameSize = channels * (bits / 8);
		hscale = (int)rate;
		// lengthSec is the length in whole seconds and becomes the canvas1 width, one pixel per
		// second. Example: 300.5 s gives a width of 300.
		int lengthMs = (int)(frameLen * 1000L / (long)rate);
		int lengthSec = lengthMs / 1000;
		label1.setText(MessageFormat.format(
				"{0,number,0.0##}kHz {1}bits {2}ch. {3} Time:{4,number,00}:{5,number,00.000}",
				rate / 1000.0, bits, channels, wdata[0].getEndian(), lengthMs / 60000, (double)(lengthMs % 60000) / 1000.0
		));
		
		graph = null;
		// The overview image is one pixel per whole second and GRAPHIC_HEIGHT tall; the canvas is
		// resized to it so the scroll pane can scroll the full length.
		Image img = canvas1.createImage(lengthSec, GRAPHIC_HEIGHT);
		graph = img;
		Dimension d = new Dimension(img.getWidth(canvas1), img.getHeight(canvas1));
		canvas1.setPreferredSize(d);
		canvas1.setSize(d);
		// The coarse level from the configuration goes to WaveData before the overview is drawn;
		// loadWave later uses fineLow, and analyze uses 256.
		wdata[0].setLow(coarseLow);
		try {
			// Draws the whole file into the overview and hands over levList1 for the candidates.
			// rate/12 times the single width 12 equals rate, the number of frames in one overview
			// pixel: at 44100 Hz this is 3675 × 12.
			wdata[0].printGraph(img.getGraphics(), 
					levList1, 0, frameLen, (int)rate / 12, new int[] {12}, 8
			);
		} catch (UnsupportedAudioFileException e1) {
		} catch (IOException e1) {
		}
		// The wave is closed after drawing; analyze and loadWave reopen it for each later read.
		wdata[0].close();
		img.flush();
		
		canvas1.repaint();
		
		canvas1.setCursor(Cursor.getDefaultCursor());
		
		label3.setText("loaded");
		canvas1.setToolTipText("Click a portion you wnat to watch and listen");
		canvas2.setToolTipText("Detailed wave-form displayed here");
		
		canvas2.repaint();
		
	}

	/**
	 * Runs on a worker thread. A file WaveData can open is used directly. If open throws
	 * UnsupportedAudioFileException, wdata[0] becomes null and the file is converted with ffmpeg
	 * first.
	 */
	private void btnOpen1ActionPerformed() {
		File a;
            
		String f = selectFile(audioFilter, JFileChooser.OPEN_DIALOG, "Open");
		if(f == null) return;
// **************** 今回選択したファイルをFilePath[0]に設定  *********************************
		filePath[0] = f;
		
// **************** 前回変換した一時WAVファイルが存在する場合は削除  *******************
		if(waveTempFile[1] != null && waveTempFile[1].exists()) {
			waveTempFile[1].delete();
		}
		waveTempFile[1] = null;

		int[] res = null;

// **************** オリジナルファイル分析（ffprobe）と場合により変換 *********************************
		wdata[0] = new WaveData(filePath[0]);
		try {
			if(!wdata[0].open()) {
		    	canvas1.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, 
					"Can't open wave-file.",
					"Open error",
					JOptionPane.ERROR_MESSAGE);
				
				wdata[0] = null;
				return;
			}
		} catch (UnsupportedAudioFileException e1) {
			wdata[0] = null;
		} catch (IOException e1) {
			wdata[0] = null;
			canvas1.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(this, 
					"Can't open wave-file(I/O error)",
					"Open error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
    	canvas1.setCursor(Cursor.getDefaultCursor());
        if(wdata[0] == null) {	// not Wav file
        	label3.setText("Now convert to wave file...");
        	
        	a = new File(filePath[0]);
        	File o = renameBaseName(a);
        	if(o == null) {
        		label3.setText("fail to process file");
            	canvas1.setCursor(Cursor.getDefaultCursor());
            	return;
        	}
        	
			// ffprobe is tried up to three times while it returns {0, 0}, which means no banner
			// and no result line were recognised; a result with either value set ends the retries.
			String[] c = getFFProbeCmmd(o);
			for(int i = 0; i < 3; i++) {
				res = runCmmd(c);
				if(res[0] == 0 && res[1] == 0) {
					continue;
				}
				break;
			}
			// originalRate is set only on this conversion path; saveDivideScript reads it to
			// decide whether to resample.
			originalRate = res[1];
        	File b = new File(o.getParentFile(), "outWave.wav");
			
			// Converts to 16-bit PCM in outWave.wav next to the source. An unknown rate is treated
			// as 44100, and getFFMpegCmmd reduces rates above 48000.
			c = getFFMpegCmmd(o, b, res[1] == 0 ? 44100 : res[1]);
			res = runCmmd(c);
			
            // The source gets its name back whether or not ffmpeg succeeded, so the path in
            // filePath[0] stays valid for the scripts and the CUE sheet.
            if(o != null && o.exists() && !o.equals(a)) {
        		if(!o.renameTo(a)) {
        			JOptionPane.showMessageDialog(this, 
        			o.getName() + " -> " + a.getName(),
        			"ファイル名復元失敗", 
        			JOptionPane.WARNING_MESSAGE);
        		}
        	}

			
        	// A kind of 0, returned when no version banner was seen or no result line was
        	// collected, is reported as a configuration problem.
        	if(res[0] == 0) {
            	canvas1.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, "FFmpeg is not suitably configured",
			            "Setting error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Remembered so the converted file is deleted on the next open or on exit.
			waveTempFile[1] = b;
			
			wdata[0] = new WaveData(b);
			try {				
				if(!wdata[0].open()) {
			    	canvas1.setCursor(Cursor.getDefaultCursor());
			    	JOptionPane.showMessageDialog(this, 
							"Can't open wave-file.",
							"Open error",
							JOptionPane.ERROR_MESSAGE);
			    	wdata[0] = null;
					return;
				}
			} catch (UnsupportedAudioFileException e1) {
				wdata[0] = null;
				canvas1.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, 
						"Can't open wave-file(unsupported file)",
						"Open error",
						JOptionPane.ERROR_MESSAGE);
				return;
			} catch (IOException e1) {
				wdata[0] = null;
				canvas1.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, 
						"Can't open wave-file(I/O error)",
						"Open error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
        }
        openWave();
	}
	
	
    /**
     * FFmpegに与えるパラメータを作って返す
     * @param i 入力ファイル
     * @param o 出力ファイル
     * @param rate 出力サンプルレート
     * @return
     */
	private String[] getFFMpegCmmd(File i, File o, int rate) {
		// Keeps rates up to 48000. Higher rates map to 44100 when they are a multiple of it and to
		// 48000 otherwise, so 88200 and 176400 give 44100, while 96000 and 192000 give 48000.
		String[] res = null;
		
		String r = "48000";
		if(rate % 44100 == 0) r = "44100";
		
		// On Linux the arguments go straight to ffmpeg; elsewhere they run through cmd /c, with
		// both paths wrapped in quotes.
		if("Linux".equals(osName)) {
			res = new String[] {
					ffmpegPath, "-y",
			        "-i", i.getPath(),
			        "-codec", "pcm_s16le",
			        "-ar", 48000 < rate ? r : String.valueOf(rate),
			        o.getPath()
			};
		} else {
			res = new String[] {
					"cmd", "/c",
					ffmpegPath, "-y",
					"-i", "\"" + i.getPath() + "\"",
					"-codec", "pcm_s16le",
					"-ar", 48000 < rate ? r : String.valueOf(rate),
					"\"" + o.getPath() + "\""
			};
		}
		return res;
	}

	/**
	 * Runs ffprobe on the file with no options; runCmmd reads its version banner and its Stream
	 * lines.
	 */
	private String[] getFFProbeCmmd(File i) {
		String[] res;
		
		if("Linux".equals(osName)) {
			res = new String[] {
					ffprobePath,
			        i.getPath()
			};
		} else {
			res = new String[] {
					"cmd", "/c",
					ffprobePath,
					"\"" + i.getPath() + "\"",
			};
		}
		return res;
	}
	
    /**
     * ffmpegプロセスを起動し、標準出力・標準エラー出力から実行結果を取り出す。
     * @param c プロセス入力引数
     * @return (1)プロセス種類 (1=ffmpeg 2=ffprobe 0=不明) (2)サンプルレート<br>
     * 結果行が得られなければ{0, 0}を返す。出力待ちはタイムアウトで終了する
     */
    private int[] runCmmd(String[] c) {
		// Starts the process, polls both output streams and returns {kind, sampleRate} from what
		// it read. Each line is echoed to standard output and to label3. Input, Duration and
		// Stream lines are collected and shown in a dialog once the process is done.
		int kind = 0;
		int sampleRate = 0;
		Process p = null;
		BufferedReader ebr = null;
		BufferedReader br = null;
		StringBuffer m = new StringBuffer();
    	String s = null;
		
        Runtime rt = Runtime.getRuntime();
		try {
			String[] env = { "PATH=" + System.getenv("PATH") };
			if(!"Linux".equals(osName) && new File(msys2Path).exists()) {
				env[0] = "PATH=" + mingwPath + System.getenv("PATH");
			}	// 環境変数PATHを上書き
			
			p = rt.exec(c, env);
			ebr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			int deleyCount = 0;
			int linesCount = 0;
			
			// Polls every 100 ms, reading at most one line per stream per poll. Thirty idle polls
			// end the wait, but once a result line is collected six idle polls are enough; any
			// output resets the idle count.
			for(; deleyCount < 30; ) {	// （タイムアウト判定つきのheartbeat）
				linesCount = 0;
				
				if(ebr.ready()) {
					do{
						if((s = ebr.readLine()) == null) break;
						
					    // kind is fixed by the first version banner: 1 for ffmpeg, 2 for ffprobe.
					    if(kind == 0) {
						    if(s.startsWith("ffmpeg version")) {
						    	kind = 1;
						    } else if(s.startsWith("ffprobe version")) {
						    	kind = 2;
						    }
					    }
					    
					    ++linesCount;
					    System.out.println(s);
					    label3.setText(s);
						boolean stream = s.matches("\\s*Stream\\s.*");
					    if(s.matches("Input\\s.*")
							|| s.matches("\\s*Duration\\s*:.*")
							|| stream)
					    {
					       	m.append(s);
					       	m.append('\n');
					    	if(stream) {
					    		// The sample rate comes from the second comma part of a
					    		// colon-separated piece of a standard-error Stream line. For "
					    		// Stream #0:0: Audio: flac, 96000 Hz, stereo, s32" the last piece
					    		// splits to " 96000 Hz", giving 96000; a later matching line
					    		// overwrites the value.
					    		String[] x = s.split(":");
					    		for(String a : x) {
					    			String[] y = a.split(",");
					    			if(1 < y.length) {
					    				Matcher matcher = Pattern.compile("\\s*(\\d+)\\s*(k|K|)[Hh]z").matcher(y[1]);
					    				if(matcher.find()) {
			    							for(int i = 1; i <= matcher.groupCount(); ++i) {
			    								String z = matcher.group(i);
			    								switch(i) {
				    								case 1: try {
				    									sampleRate = Integer.parseInt(z);
				    								} catch(NumberFormatException e) { }
				    								break;
				    								case 2:
				    									// A k prefix scales the number, so "44 kHz" gives
				    									// 44000.
				    									if("k".equalsIgnoreCase(z.toLowerCase()))
				    										sampleRate *= 1000;
				    								default:
			    								}
			    							}
					    				}
					    			}
					    		}
					    	}
					    }
					} while(false);
				}
				// Standard-output lines are only echoed and collected; the rate is parsed only
				// from standard error.
				if(br.ready()) {
					do{
						if((s = br.readLine()) == null) break;
						
					    if(kind == 0) {
						    if(s.startsWith("ffmpeg version")) {
						    	kind = 1;
						    } else if(s.startsWith("ffprobe version")) {
						    	kind = 2;
						    }
					    }
					    
					    ++linesCount;
					    System.out.println(s);
					    label3.setText(s);
					    
					    boolean stream = s.matches("\\s*Stream\\s.*");
					    if(s.matches("Input\\s.*")
								|| s.matches("\\s*Duration\\s*:.*")
								|| stream)
						{
					       	m.append(s);
					       	m.append('\n');
						}
					} while(false);
				}
				if(linesCount != 0) deleyCount = 0;
				else if(5 < ++deleyCount && 1 < m.length()) break;
				
				// 処理の進捗待ち時間
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			
			ebr.close();
			br.close();
			
			
			// Process状態が終了してなければここで待機
			try { p.waitFor(); } catch (InterruptedException e) { e.printStackTrace(); }
			
			p.destroy();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
// **************** 実行結果を一覧  ****************
		if(0 < m.length())
			JOptionPane.showMessageDialog(this,
			m,
			c[0] + ":Process result",
			JOptionPane.INFORMATION_MESSAGE);
		else {
			// When no line was collected there is no dialog and the result is {0, 0}, even if a
			// banner was seen.
			return new int[] {0, 0};
		}
		
		return new int[] {kind, sampleRate};
    }

    /**
     * 文字列lineを読むCSV文字列分析
     * @param s 分析対象のCSVテキスト
     * @return 項目文字列の配列
     */
    private String[] csvSplit(String s) {
    	// Mode 0 is an unquoted field. Mode 1 is inside quotes, where a comma stays in the field.
    	// Mode 2 skips text after a closing quote up to the next comma. A quote opens a field only
    	// at its start.
    	char[] a = s.toCharArray();
    	int mode = 0;
    	List<String> result = new ArrayList<String>();
    	StringBuffer b = new StringBuffer();
    	
    	// "1,\"Hello, World\",Artist" gives three fields: "1", "Hello, World" and "Artist"; the
    	// text after the closing quote is skipped up to the comma.
    	for(char c : a) {
    		switch(mode) {
    		case 0:	//Normal mode(一般的なＣＳＶ)
        		if(c == '"' && b.length() == 0) {
        			b.replace(0, b.length(), "");
        			mode = 1;
        		} else if(c == ',') {
    				result.add(b.toString());
    				b.replace(0, b.length(), "");
    			} else b.append(c);
    			break;
    		case 1: //"文字列"モード
				if(c == '"') {
					result.add(b.toString());
					b.replace(0, b.length(), "");
					mode = 2;
				} else b.append(c);
				break;
    		case 2:	//"文字列"後の文字モード
    			if(c == ',') {
    				mode = 0;
    			}
    			break;
    		}
    	}
		// The last unquoted field is added only if it is non-empty, so "a,b," gives two fields
		// while "a,,b" keeps the empty middle one.
		if(0 < b.length()) 
			result.add(b.toString());
    	return result.toArray(new String[0]);
    }
	
	/**
	 * Reads a tab- or comma-separated title file. The row with id 0 holds album and artist; rows
	 * 1, 2 and so on hold title and artist and may carry a fourth mm:ss;ff start time. Titles are
	 * inserted at index id-1, so ids must follow on from the list as it stands, and any exception
	 * stops reading at that row while keeping what was read.
	 */
	private void openTitleFile() {
        filePath[1] = selectFile(textFilter, JFileChooser.OPEN_DIALOG, "Open");
        if(filePath[1] == null) return;
        
        l_file2.setText(filePath[1]);
/* ****************************  titles.txtファイルの分析 ******************************* */        
        BufferedReader br = null;
        // i becomes 1 once the times in the file are to be used; it gates the later rows and the
        // repaint.
        int i = 0;	//時刻データを使用する場合は1
        do {
        	String s = null;
        	boolean contains = false;
        	
        	try {
        		String[] x = null;
				br = new BufferedReader(new FileReader(filePath[1]));
				for(; br.ready(); ) {
					if((s = br.readLine()) == null) break;
					if(!(0 < s.length())) continue;
					
					// A line with no tab is re-split as CSV, so commas inside quotes survive.
					x = s.split("\\t");
					if(x.length <= 1) x = csvSplit(s);
					
					int id = -1;
					try {
						id = Integer.parseInt(x[0]);
					} catch(NumberFormatException e) { }
					// Rows need at least three fields. A non-numeric id stays -1, which makes the
					// insert below throw and ends the read.
					if(id == 0) {
						album[0] = x[1];	//アルバム名
						album[1] = x[2];	//アーティスト名
						continue;
					}
					String[] a = { x[1], x[2] };
					titles.add(id - 1, a);
					// Track 1 decides whether the file carries times. Its own time is not stored,
					// since track 1 starts at 0. With no bounds yet the times are taken silently;
					// otherwise the user is asked, and Yes (result 0) replaces all current bounds.
					if(id == 1) {	//最初のタイトルで時刻データの有無を判定
						contains = (3 < x.length) ? x[3].matches("\\d+\\:\\d+;\\d+.*") : false;
						if(contains) {	
							// ****** ファイルにマーカー位置付きのtextファイル  ******
							if(0 == boundList.size()) {
								i = 1;
								continue;
							} else {
								if(0 == JOptionPane.showConfirmDialog(this,
									"Title file includes time data.\nUse this time data?"))
								{
									i = 1;
									boundList.clear();
								}
							}
						}
						continue;
					}
					if(i != 0) {
						if(3 < x.length) {
							contains = x[3].matches("\\d+\\:\\d+;\\d+.*");
							if(contains) {	//ファイルにマーカー位置付きのtextファイル
								// CD frames are doubled into boundList's 1/150-second units, so
								// "03:25;10" is 15385 frames and 30770 units.
								boundList.add(parseCdda(x[3]) << 1);
							}
						}
					}
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			} finally {
				if(br != null) 
					try {
						br.close();
					} catch (IOException e) {
				}
			}
		} while(false);
        // Only the overview is repainted; canvas2 shows the new bounds on its next repaint.
        if(i != 0) {
        	canvas1.repaint();
        }
	}

	/**
	 * Play restarts the current window from its start by closing the clip, so that run() reloads
	 * it through loadWave. With no clip, nothing has been loaded yet and the button does nothing.
	 */
	private void btnPlayActionPerformed(java.awt.event.ActionEvent evt) {
		if(clip == null) return;
		
		clip.close();
		clip = null;
			
		playState = PLAY_NULL;
		framePos = 0;
			
		loadThread = new Thread(this);
		loadThread.start();
	}

	private void btnPauseActionPerformed(java.awt.event.ActionEvent evt) {
		// Frames per canvas2 pixel times twelve: at 44100 Hz this is 294 × 12 = 3528, which is
		// divided back by 12 below.
		long framesPer12Pixels = (int)(rate / 150 * 12);
		if(clip == null) return;
		
		switch(playState) {
		case PLAY_ON:
			clip.stop();
			// The clip loops over the window, so its frame count is folded into the window. With a
			// 352800-frame window at 44100 Hz, 400000 gives 47200, which is pixel 160, about 0.32
			// s in.
			framePos = clip.getLongFramePosition() % (endPos1 - startPos1);
			playingPos = (int)(framePos / (framesPer12Pixels / 12));
			canvas2.repaint();
			// Clearing loadThread ends clipStart's polling loop on the worker.
			loadThread = null;
			label2.setText(MessageFormat.format(
					"Time: {0}", cddaTime(startPos1 + framePos, FRAME_UNIT)));
			System.out.println(MessageFormat.format("pause at {0} frame", String.valueOf(framePos)));
			break;
		// When not playing, a new worker resumes. run() sees the clip and calls clipStart, which
		// keeps the clip's position after a pause but otherwise seeks to framePos, e.g. to 0 after
		// update has set PLAY_END.
		default:
			loadThread = new Thread(this);
			loadThread.start();
		}
	}

	/**
	 * 精密探索で候補が1つに絞れた場合、その位置を区切り位置として登録する
	 * @param evt
	 */
	private void usePosition(java.awt.event.ActionEvent evt) {
		// Works only when the fine scan left exactly one candidate. Its canvas2 x is shifted by
		// the window start into boundList units, as in canvas2's click handler.
		if(levList2.size() == 1) {
			Long l = levList2.keySet().iterator().next();
			l += (startPos1 * 75 * 2 / (long)rate);
			if(!boundList.contains(l)) {
				boundList.add(l);
			}
			label3.setText(cddaTime((l & 1) == 0 ? l >> 1 : (l + 1) >> 1, CDDA_FRAME_UNIT));
			
			canvas2.repaint();
			canvas1.repaint();
		}
	}
	
	/**
	 * 曲頭確定の精密探索 (Analyze closelyボタン)<br>
	 * canvas1に点表示された候補の全てを検索してcanvas1上の点表示を置き換える<br>
	 * @param evt
	 */
	private void analyzeAll(java.awt.event.ActionEvent evt) {
		// Refines the overview candidates. For each second i, in ascending order, the window from
		// i-4 to i+4 seconds is scanned, and when levList2 then holds exactly one entry its pixel
		// is turned back into a whole second. Candidates without a single hit are dropped, because
		// levList1 is replaced by the result at the end.
		Map<Long, Short> map = new HashMap<Long, Short>();
		
		List<Long> mapCopy = new ArrayList<Long>(levList1.keySet());
		Collections.sort(mapCopy);
		
		for(Long i : mapCopy) {
			int x1 = (i.intValue() - 4) * ((int)rate);
			int x2 = (i.intValue() + 4) * ((int)rate);
			
			analyze(x1, x2);
			if(levList2.size() == 1) {
				Map.Entry<Long, Short> e = levList2.entrySet().iterator().next();
				long l = e.getKey();
				// Converts pixel to second at 150 pixels per second from the window start: for i =
				// 120 and pixel 615, 615/150 = 4 and 4 + 116 = 120.
				l = l / 75 / 2 + (i - 4);
				map.put(l, e.getValue());
			}
		}
		
		levList1.clear();
		levList1.putAll(map);
		
		canvas1.repaint();

		canvas1.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Makes a title usable in a file name, so "A/B? C" becomes "A-B_C".
	 */
	private String escapeForFilename(String s) {
		return s.replace(' ', '_').replace('/', '-')
				.replace('\\', '-').replace("?", "").replace('\'', '^');
	}
	/**
	 * Turns a Windows path into MSYS2 form, so "C:\Music\Set" becomes "/C/Music/Set".
	 */
	private String toUnixPath(String s) {
		return s.replace('\\', '/').replaceFirst("([A-Za-z]):", "/$1");
	}
	/**
	 * Backslash-escapes the characters that keep a special meaning inside double quotes in sh:
	 * backslash, double quote, dollar and backtick.
	 */
	private String escapeForShell(String s) {
		StringBuilder b = new StringBuilder();
		for(char c : s.toCharArray()) {
			if(c == '\\' || c == '"' || c == '$' || c == '`') b.append('\\');
			b.append(c);
		}
		return b.toString();
	}
	/**
	 * Escapes text for a quoted cmd argument. % is doubled, so "50%" becomes "50%%". A double
	 * quote is written as quote, backslash, caret, quote, quote, with the backslashes just before
	 * it doubled. Trailing backslashes are doubled because a closing quote follows.
	 */
	private String escapeForBatch(String s) {
		StringBuilder b = new StringBuilder();
		int bs = 0;
		for(char c : s.toCharArray()) {
			if(c == '\\') {
				++bs;
				b.append(c);
				continue;
			}
			if(c == '"') {
				for(; 0 < bs; bs--) b.append('\\');
				b.append("\"\\^\"\"");
			} else if(c == '%') {
				b.append("%%");
			} else {
				b.append(c);
			}
			bs = 0;
		}
		for(; 0 < bs; bs--) b.append('\\');
		return b.toString();
	}
	
	/**
	 * 区切り位置ごとにWAVを分割・変換するスクリプトを生成する
	 * @param evt
	 */
	private void saveDivideScript(java.awt.event.ActionEvent evt) {
		// Writes one sh script per output format (MP3, M4A, FLAC) next to the source, plus a
		// matching batch file for each on non-Linux systems. Every command cuts one track from the
		// file in filePath[0], the original rather than any converted WAV. Bounds are sorted first
		// so tracks follow in time order.
		Collections.sort(boundList);
		
		File f = new File(filePath[0]);
		String s = f.getName();
		String nbare = s.substring(0, s.lastIndexOf('.'));
		File mp3 = new File(f.getParentFile(), nbare + "IntoMp3.sh");
		File m4a = new File(f.getParentFile(), nbare + "IntoM4a.sh");
		File flac = new File(f.getParentFile(), nbare + "IntoFlac.sh");
		
		File mp3b = new File(f.getParentFile(), nbare + "IntoMp3.bat");
		File m4ab = new File(f.getParentFile(), nbare + "IntoM4a.bat");
		File flacb = new File(f.getParentFile(), nbare + "IntoFlac.bat");
		try {
			PrintStream pw0 = new PrintStream(mp3, "UTF-8");
			PrintStream pw1 = new PrintStream(m4a, "UTF-8");
			PrintStream pw2 = null;
			PrintStream pw1b = null;
			PrintStream pw5 = new PrintStream(flac, "UTF-8");
			PrintStream pw5b = null;
			
/* ****************************  スクリプト1行目とUnix用のFFMpegパス設定 ******************************* */        
			pw0.println("#!/bin/sh");
			// The sh scripts set FFMPEG and DIR once and refer to them in every line, with DIR
			// converted to MSYS2 form, quoted and escaped for sh.
			pw0.print("FFMPEG=");
			pw0.println(toUnixPath(ffmpegPath));
			pw0.print("DIR=");
			pw0.println("\"" + escapeForShell(toUnixPath(f.getParent())) + "\"");
			
			pw1.println("#!/bin/sh");
			pw1.print("FFMPEG=");
			pw1.println(toUnixPath(ffmpegPath));
			pw1.print("DIR=");
			pw1.println("\"" + escapeForShell(toUnixPath(f.getParent())) + "\"");
			
			pw5.println("#!/bin/sh");
			pw5.print("FFMPEG=");
			pw5.println(toUnixPath(ffmpegPath));
			pw5.print("DIR=");
			pw5.println("\"" + escapeForShell(toUnixPath(f.getParent())) + "\"");
			
			if(!"Linux".equals(osName)) {
				// Batch files use the MS932 code page; each switches to the script's drive and
				// folder and extends PATH the way runCmmd does.
				pw2 = new PrintStream(mp3b, "MS932");
				pw1b = new PrintStream(m4ab, "MS932");
				pw5b = new PrintStream(flacb, "MS932");
				
				pw2.println("%~d0");
				pw2.println("cd %~dp0");
				pw2.println("PATH " + mingwPath + System.getenv("PATH"));
				pw2.print("set FFMPEG=");
				pw2.println(ffmpegPath);
				pw2.print("set DIR=");
				pw2.println(f.getParent());
				
				pw1b.println("%~d0");
				pw1b.println("cd %~dp0");
				pw1b.println("PATH " + mingwPath + System.getenv("PATH"));
				pw1b.print("set FFMPEG=");
				pw1b.println(ffmpegPath);
				pw1b.print("set DIR=");
				pw1b.println(f.getParent());
				
				pw5b.println("%~d0");
				pw5b.println("cd %~dp0");
				pw5b.println("PATH " + mingwPath + System.getenv("PATH"));
				pw5b.print("set FFMPEG=");
				pw5b.println(ffmpegPath);
				pw5b.print("set DIR=");
				pw5b.println(f.getParent());
			}
			
			int i = 0;
			double timePrev = 0;
			
			// nf writes seconds with at least five integer digits and exactly three decimals, so
			// 200 becomes 00200.000; cf pads track numbers to two digits.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumIntegerDigits(5);
			nf.setMinimumFractionDigits(3);
			nf.setMaximumFractionDigits(3);
			nf.setGroupingUsed(false);
			
			NumberFormat cf = NumberFormat.getNumberInstance();
			cf.setMinimumIntegerDigits(2);
			cf.setGroupingUsed(false);
			
			double timeCur = 0;
			String[] defaultTitle = { "Unknown Title", "Unknown Artist" };
			String title0 = null;
			String title1 = null;
			// Each bound closes the track that began at timePrev, and the track after the last
			// bound is written after the loop. Titles beyond those in the title file fall back to
			// Unknown Title and Unknown Artist.
			for(i = 0; i < boundList.size(); i++) {
				if(i <= titles.size() - 1) {
					title0 = titles.get(i)[0];
					title1 = titles.get(i)[1];
				} else {
					title0 = defaultTitle[0];
					title1 = defaultTitle[1];
				}
				
				// Bounds are in 1/150 s, so 30000 is 200.0 s. With bounds 30000 and 60000 the
				// tracks run 0–200 s, 200–400 s and 400 s to the end, and the first one is tagged
				// 01/03.
				timeCur = boundList.get(i) / 150.0;
				 
				pw0.print("$FFMPEG -y -i \"$DIR/");
		        pw0.print(escapeForShell(f.getName()));
		        pw0.print("\" -ss ");
		        pw0.print(nf.format(timePrev));
		        pw0.print(" -t ");
		        pw0.print(nf.format(timeCur - timePrev));
		        pw0.print(" -c:a libmp3lame -ac 2");
		        // Resampling is added only when the probed source rate is above 48000. The target
		        // follows the opened WAV's rate: 44100 for multiples of it and 48000 otherwise.
		        if(48000 < originalRate) {
                	pw0.print(" -ar ");
		        	pw0.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
		        }
		        pw0.print(" -q:a 0 -f mp3 -id3v2_version 3");
		        pw0.print(" -metadata TITLE=\"");
		        pw0.print(escapeForShell(title0));
		        pw0.print("\" -metadata ARTIST=\"");
		        pw0.print(escapeForShell(title1));
		        pw0.print("\" -metadata ALBUM=\"");
		        pw0.print(escapeForShell(album[0]));
		        pw0.print("\" -metadata TRACK=\"");
		        pw0.print(cf.format(i + 1));
		        pw0.print("/");
		        pw0.print(cf.format(boundList.size() + 1));
		        pw0.print("\" \"./");
		        pw0.print(cf.format(i + 1));
		        pw0.print("-");
		        pw0.print(escapeForShell(escapeForFilename(title0)));
		        pw0.println(".mp3\"");
		        
				pw1.print("$FFMPEG -y -i \"$DIR/");
		        pw1.print(escapeForShell(f.getName()));
		        pw1.print("\" -ss ");
		        pw1.print(nf.format(timePrev));
		        pw1.print(" -t ");
		        pw1.print(nf.format(timeCur - timePrev));
		        pw1.print(" -vn -c:a libfdk_aac -ac 2");
		        if(48000 < originalRate) {
		        	pw1.print(" -ar ");
		        	pw1.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
		        }
		        pw1.print(" -profile:a aac_he -afterburner 1 -f mp4");
		        pw1.print(" -metadata TITLE=\"");
		        pw1.print(escapeForShell(title0));
		        pw1.print("\" -metadata ARTIST=\"");
		        pw1.print(escapeForShell(title1));
		        pw1.print("\" -metadata AUTHOR=\"");
		        pw1.print(escapeForShell(title1));
		        pw1.print("\" -metadata ALBUM=\"");
		        pw1.print(escapeForShell(album[0]));
		        pw1.print("\" -metadata TRACK=\"");
		        pw1.print(cf.format(i + 1));
		        pw1.print("/");
		        pw1.print(cf.format(boundList.size() + 1));
		        pw1.print("\" \"./");
		        pw1.print(cf.format(i + 1));
		        pw1.print("-");
		        pw1.print(escapeForShell(escapeForFilename(title0)));
		        pw1.println(".m4a\"");
		        
				pw5.print("$FFMPEG -y -i \"$DIR/");
		        pw5.print(escapeForShell(f.getName()));
		        pw5.print("\" -ss ");
		        pw5.print(nf.format(timePrev));
		        pw5.print(" -t ");
		        pw5.print(nf.format(timeCur - timePrev));
		        pw5.print(" -vn -c:a flac -ac 2 -compression_level 12 -f flac");
		        pw5.print(" -metadata TITLE=\"");
		        pw5.print(escapeForShell(title0));
		        pw5.print("\" -metadata ARTIST=\"");
		        pw5.print(escapeForShell(title1));
		        pw5.print("\" -metadata ALBUM=\"");
		        pw5.print(escapeForShell(album[0]));
		        pw5.print("\" -metadata TRACK=\"");
		        pw5.print(cf.format(i + 1));
		        pw5.print("/");
		        pw5.print(cf.format(boundList.size() + 1));
		        pw5.print("\" \"./");
		        pw5.print(cf.format(i + 1));
		        pw5.print("-");
		        pw5.print(escapeForShell(escapeForFilename(title0)));
		        pw5.println(".flac\"");
		        
		        if(!"Linux".equals(osName)) {
					pw2.print("\"%FFMPEG%\" -y -i \"%DIR%/");
			        pw2.print(escapeForBatch(f.getName()));
			        pw2.print("\" -ss ");
			        pw2.print(nf.format(timePrev));
			        pw2.print(" -t ");
			        pw2.print(nf.format(timeCur - timePrev));
			        pw2.print(" -c:a libmp3lame -ac 2");
			        if(48000 < originalRate) {
			        	pw2.print(" -ar ");
			        	pw2.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
			        }
			        pw2.print(" -q:a 0 -f mp3 -id3v2_version 3");
			        pw2.print(" -metadata TITLE=\"");
			        pw2.print(escapeForBatch(title0));
			        pw2.print("\" -metadata ARTIST=\"");
			        pw2.print(escapeForBatch(title1));
			        pw2.print("\" -metadata ALBUM=\"");
			        pw2.print(escapeForBatch(album[0]));
			        pw2.print("\" -metadata TRACK=\"");
			        pw2.print(cf.format(i + 1));
			        pw2.print("/");
			        pw2.print(cf.format(boundList.size() + 1));
			        pw2.print("\" \"./");
			        pw2.print(cf.format(i + 1));
			        pw2.print("-");
			        pw2.print(escapeForBatch(escapeForFilename(title0)));
			        pw2.println(".mp3\"");
			        
					pw1b.print("\"%FFMPEG%\" -y -i \"%DIR%/");
			        pw1b.print(escapeForBatch(f.getName()));
			        pw1b.print("\" -ss ");
			        pw1b.print(nf.format(timePrev));
			        pw1b.print(" -t ");
			        pw1b.print(nf.format(timeCur - timePrev));
			        pw1b.print(" -vn -c:a libfdk_aac -ac 2");
			        if(48000 < originalRate) {
			        	pw1b.print(" -ar ");
			        	pw1b.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
			        }
			        pw1b.print(" -profile:a aac_he -afterburner 1 -f mp4");
			        pw1b.print(" -metadata TITLE=\"");
			        pw1b.print(escapeForBatch(title0));
			        pw1b.print("\" -metadata ARTIST=\"");
			        pw1b.print(escapeForBatch(title1));
			        pw1b.print("\" -metadata AUTHOR=\"");
			        pw1b.print(escapeForBatch(title1));
			        pw1b.print("\" -metadata ALBUM=\"");
			        pw1b.print(escapeForBatch(album[0]));
			        pw1b.print("\" -metadata TRACK=\"");
			        pw1b.print(cf.format(i + 1));
			        pw1b.print("/");
			        pw1b.print(cf.format(boundList.size() + 1));
			        pw1b.print("\" \"./");
			        pw1b.print(cf.format(i + 1));
			        pw1b.print("-");
			        pw1b.print(escapeForBatch(escapeForFilename(title0)));
			        pw1b.println(".m4a\"");

					pw5b.print("\"%FFMPEG%\" -y -i \"%DIR%/");
			        pw5b.print(escapeForBatch(f.getName()));
			        pw5b.print("\" -ss ");
			        pw5b.print(nf.format(timePrev));
			        pw5b.print(" -t ");
			        pw5b.print(nf.format(timeCur - timePrev));
			        pw5b.print(" -vn -c:a flac -ac 2 -compression_level 12 -f flac");
			        pw5b.print(" -metadata TITLE=\"");
			        pw5b.print(escapeForBatch(title0));
			        pw5b.print("\" -metadata ARTIST=\"");
			        pw5b.print(escapeForBatch(title1));
			        pw5b.print("\" -metadata ALBUM=\"");
			        pw5b.print(escapeForBatch(album[0]));
			        pw5b.print("\" -metadata TRACK=\"");
			        pw5b.print(cf.format(i + 1));
			        pw5b.print("/");
			        pw5b.print(cf.format(boundList.size() + 1));
			        pw5b.print("\" \"./");
			        pw5b.print(cf.format(i + 1));
			        pw5b.print("-");
			        pw5b.print(escapeForBatch(escapeForFilename(title0)));
			        pw5b.println(".flac\"");
			        
		        }
		        
		        
		        timePrev = timeCur;
			}
			// The last track ends at the file length in seconds, frameLen over rate.
			timeCur = (double)frameLen / rate;
			// After the loop i equals the number of bounds, so the last track takes the title at
			// that index, the one after the last bound.
			if(i <= titles.size() - 1) {
				title0 = titles.get(i)[0];
				title1 = titles.get(i)[1];
			} else {
				title0 = defaultTitle[0];
				title1 = defaultTitle[1];
			}
			pw0.print("$FFMPEG -y -i \"$DIR/");
	        pw0.print(escapeForShell(f.getName()));
	        pw0.print("\" -ss ");
	        pw0.print(nf.format(timePrev));
	        pw0.print(" -t ");
	        pw0.print(nf.format(timeCur - timePrev));
	        pw0.print(" -c:a libmp3lame -ac 2");
	        if(48000 < originalRate) {
	        	pw0.print(" -ar ");
	        	pw0.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
	        }
	        pw0.print(" -q:a 0 -f mp3 -id3v2_version 3");
	        pw0.print(" -metadata TITLE=\"");
	        pw0.print(escapeForShell(title0));
	        pw0.print("\" -metadata ARTIST=\"");
	        pw0.print(escapeForShell(title1));
	        pw0.print("\" -metadata ALBUM=\"");
	        pw0.print(escapeForShell(album[0]));
	        pw0.print("\" -metadata TRACK=\"");
	        pw0.print(cf.format(boundList.size() + 1));
	        pw0.print("/");
	        pw0.print(cf.format(boundList.size() + 1));
	        pw0.print("\" \"./");
	        pw0.print(cf.format(i + 1));
	        pw0.print("-");
	        pw0.print(escapeForShell(escapeForFilename(title0)));
	        pw0.println(".mp3\"");
			pw0.close();
	        
			pw1.print("$FFMPEG -y -i \"$DIR/");
	        pw1.print(escapeForShell(f.getName()));
	        pw1.print("\" -ss ");
	        pw1.print(nf.format(timePrev));
	        pw1.print(" -t ");
	        pw1.print(nf.format(timeCur - timePrev));
	        pw1.print(" -vn -c:a libfdk_aac -ac 2");
	        if(48000 < originalRate) {
	        	pw1.print(" -ar ");
	        	pw1.print((int)rate % 44100 == 0 ? "44100" : "48000");
	        }
	        pw1.print(" -profile:a aac_he -afterburner 1 -f mp4");
	        pw1.print(" -metadata TITLE=\"");
	        pw1.print(escapeForShell(title0));
	        pw1.print("\" -metadata ARTIST=\"");
	        pw1.print(escapeForShell(title1));
	        pw1.print("\" -metadata AUTHOR=\"");
	        pw1.print(escapeForShell(title1));
	        pw1.print("\" -metadata ALBUM=\"");
	        pw1.print(escapeForShell(album[0]));
	        pw1.print("\" -metadata TRACK=\"");
	        pw1.print(cf.format(boundList.size() + 1));
	        pw1.print("/");
	        pw1.print(cf.format(boundList.size() + 1));
	        pw1.print("\" \"./");
	        pw1.print(cf.format(boundList.size() + 1));
	        pw1.print("-");
	        pw1.print(escapeForShell(escapeForFilename(title0)));
	        pw1.println(".m4a\"");
	        pw1.close();
	        
			pw5.print("$FFMPEG -y -i \"$DIR/");
	        pw5.print(escapeForShell(f.getName()));
	        pw5.print("\" -ss ");
	        pw5.print(nf.format(timePrev));
	        pw5.print(" -t ");
	        pw5.print(nf.format(timeCur - timePrev));
	        pw5.print(" -vn -c:a flac -ac 2 -compression_level 12 -f flac");
	        pw5.print(" -metadata TITLE=\"");
	        pw5.print(escapeForShell(title0));
	        pw5.print("\" -metadata ARTIST=\"");
	        pw5.print(escapeForShell(title1));
	        pw5.print("\" -metadata ALBUM=\"");
	        pw5.print(escapeForShell(album[0]));
	        pw5.print("\" -metadata TRACK=\"");
	        pw5.print(cf.format(boundList.size() + 1));
	        pw5.print("/");
	        pw5.print(cf.format(boundList.size() + 1));
	        pw5.print("\" \"./");
	        pw5.print(cf.format(boundList.size() + 1));
	        pw5.print("-");
	        pw5.print(escapeForShell(escapeForFilename(title0)));
	        pw5.println(".flac\"");
	        pw5.close();
	        
	        if(!"Linux".equals(osName)) {
				pw2.print("\"%FFMPEG%\" -y -i \"%DIR%/");
		        pw2.print(escapeForBatch(f.getName()));
		        pw2.print("\" -ss ");
		        pw2.print(nf.format(timePrev));
		        pw2.print(" -t ");
		        pw2.print(nf.format(timeCur - timePrev));
		        pw2.print(" -c:a libmp3lame -ac 2");
		        if(48000 < originalRate) {
		        	pw2.print(" -ar ");
		        	pw2.print((int)(rate) % 44100 == 0 ? "44100" : "48000");
		        }
		        pw2.print(" -q:a 0 -f mp3 -id3v2_version 3");
		        pw2.print(" -metadata TITLE=\"");
		        pw2.print(escapeForBatch(title0));
		        pw2.print("\" -metadata ARTIST=\"");
		        pw2.print(escapeForBatch(title1));
		        pw2.print("\" -metadata ALBUM=\"");
		        pw2.print(escapeForBatch(album[0]));
		        pw2.print("\" -metadata TRACK=\"");
		        pw2.print(cf.format(boundList.size() + 1));
		        pw2.print("/");
		        pw2.print(cf.format(boundList.size() + 1));
		        pw2.print("\" \"./");
		        pw2.print(cf.format(boundList.size() + 1));
		        pw2.print("-");
		        pw2.print(escapeForBatch(escapeForFilename(title0)));
		        pw2.println(".mp3\"");
				pw2.close();
		        
				pw1b.print("\"%FFMPEG%\" -y -i \"%DIR%/");
		        pw1b.print(escapeForBatch(f.getName()));
		        pw1b.print("\" -ss ");
		        pw1b.print(nf.format(timePrev));
		        pw1b.print(" -t ");
		        pw1b.print(nf.format(timeCur - timePrev));
		        pw1b.print(" -vn -c:a libfdk_aac -ac 2");
		        if(48000 < originalRate) {
		        	pw1b.print(" -ar ");
		        	pw1b.print((int)rate % 44100 == 0 ? "44100" : "48000");
		        }
		        pw1b.print(" -profile:a aac_he -afterburner 1 -f mp4");
		        pw1b.print(" -metadata TITLE=\"");
		        pw1b.print(escapeForBatch(title0));
		        pw1b.print("\" -metadata ARTIST=\"");
		        pw1b.print(escapeForBatch(title1));
		        pw1b.print("\" -metadata AUTHOR=\"");
		        pw1b.print(escapeForBatch(title1));
		        pw1b.print("\" -metadata ALBUM=\"");
		        pw1b.print(escapeForBatch(album[0]));
		        pw1b.print("\" -metadata TRACK=\"");
		        pw1b.print(cf.format(boundList.size() + 1));
		        pw1b.print("/");
		        pw1b.print(cf.format(boundList.size() + 1));
		        pw1b.print("\" \"./");
		        pw1b.print(cf.format(boundList.size() + 1));
		        pw1b.print("-");
		        pw1b.print(escapeForBatch(escapeForFilename(title0)));
		        pw1b.println(".m4a\"");
		        pw1b.close();

				pw5b.print("\"%FFMPEG%\" -y -i \"%DIR%/");
		        pw5b.print(escapeForBatch(f.getName()));
		        pw5b.print("\" -ss ");
		        pw5b.print(nf.format(timePrev));
		        pw5b.print(" -t ");
		        pw5b.print(nf.format(timeCur - timePrev));
		        pw5b.print(" -vn -c:a flac -ac 2 -compression_level 12 -f flac");
		        pw5b.print(" -metadata TITLE=\"");
		        pw5b.print(escapeForBatch(title0));
		        pw5b.print("\" -metadata ARTIST=\"");
		        pw5b.print(escapeForBatch(title1));
		        pw5b.print("\" -metadata ALBUM=\"");
		        pw5b.print(escapeForBatch(album[0]));
		        pw5b.print("\" -metadata TRACK=\"");
		        pw5b.print(cf.format(boundList.size() + 1));
		        pw5b.print("/");
		        pw5b.print(cf.format(boundList.size() + 1));
		        pw5b.print("\" \"./");
		        pw5b.print(cf.format(boundList.size() + 1));
		        pw5b.print("-");
		        pw5b.print(escapeForBatch(escapeForFilename(title0)));
		        pw5b.println(".flac\"");
		        pw5b.close();
	        }
        
            JOptionPane.showMessageDialog(this,
                "Divide-Wave script generated\n" + mp3.getName() + "\n" + m4a.getName() + "\n" + flac.getName(),
                "Info",
                JOptionPane.INFORMATION_MESSAGE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes NAME.CUE next to the source with one TRACK per segment, each INDEX 01 at the previous
	 * bound, and then makes sure the WAV that the sheet names exists.
	 */
	private void createCUE(java.awt.event.ActionEvent evt) {
		Collections.sort(boundList);
		
		File orgWav = new File(filePath[0]);
		String s = orgWav.getName();
		String nbare = s.substring(0, s.lastIndexOf('.'));
		File cue = new File(orgWav.getParentFile(), nbare + ".CUE");
		// The CUE refers to a .wav next to the source. ffmpeg writes it below at 44100 Hz, unless
		// the source is that .wav.
		File wavCue = new File(orgWav.getParentFile(), nbare + ".wav");
		try {
			PrintStream pw0 = new PrintStream(cue, "UTF-8");
			
			pw0.print("PERFORMER \"");
			pw0.print(album[1]);
			pw0.println("\"");
			pw0.print("TITLE \"");
			pw0.print(album[0]);
			pw0.println("\"");
			pw0.print("FILE \"");
			pw0.print(wavCue.getName());
			pw0.println("\" WAVE");
			
			if(!"Linux".equals(osName)) {
			}
			
			int i = 0;
			long indexPrev = 0;
			
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumIntegerDigits(5);
			nf.setMinimumFractionDigits(3);
			nf.setMaximumFractionDigits(3);
			nf.setGroupingUsed(false);
			
			NumberFormat cf = NumberFormat.getNumberInstance();
			cf.setMinimumIntegerDigits(2);
			cf.setMinimumFractionDigits(0);
			cf.setMaximumFractionDigits(0);
			cf.setGroupingUsed(false);
			
			String[] defaultTitle = { "Unknown Title", "Unknown Artist" };
			String title0 = null;
			String title1 = null;
			// Track i starts at indexPrev, which is 0 for the first track and the previous bound
			// after that. Halving here truncates to CD frames, unlike the rounding used for
			// display.
			for(i = 0; i < boundList.size(); i++) {
				if(i <= titles.size() - 1) {
					title0 = titles.get(i)[0];
					title1 = titles.get(i)[1];
				} else {
					title0 = defaultTitle[0];
					title1 = defaultTitle[1];
				}
				
				pw0.print("  TRACK ");
		        pw0.print(cf.format(i + 1));
		        pw0.println(" AUDIO");
		        
		        pw0.print("    TITLE \"");
		        pw0.print(title0);
		        pw0.println("\"");
		        pw0.print("    PERFORMER \"");
		        pw0.print(title1);
		        pw0.println("\"");
				pw0.print("    INDEX 01 ");
				// cueTime prints mm:ss:ff, so bound 30770 gives 15385 frames, 205133 ms and
				// "03:25:10".
				pw0.println(cueTime(indexPrev, CDDA_FRAME_UNIT));
				indexPrev = boundList.get(i) >> 1;
			}
			
			if(i <= titles.size() - 1) {
				title0 = titles.get(i)[0];
				title1 = titles.get(i)[1];
			} else {
				title0 = defaultTitle[0];
				title1 = defaultTitle[1];
			}
			
			pw0.print("  TRACK ");
	        pw0.print(cf.format(i + 1));
	        pw0.println(" AUDIO");
	        
	        pw0.print("    TITLE \"");
	        pw0.print(title0);
	        pw0.println("\"");
	        pw0.print("    PERFORMER \"");
	        pw0.print(title1);
	        pw0.println("\"");
			pw0.print("    INDEX 01 ");
			// The final track starts at the last bound, or at 0 when there are none, which yields
			// a one-track sheet.
			pw0.println(cueTime(indexPrev, CDDA_FRAME_UNIT));
			pw0.close();
	        
			// File.equals follows the system's case rule, so "Album.WAV" matches on Windows too.
			if(!wavCue.equals(orgWav)) {
				// Conversion uses a rate of 44100, which getFFMpegCmmd passes through unchanged as
				// -ar 44100.
				String[] cmmd = getFFMpegCmmd(orgWav, wavCue, 44100);
				int[] res = runCmmd(cmmd);
	        	if(res[0] == 0) {
	            	canvas1.setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "FFmpeg is not suitably configured",
				            "Setting error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
            JOptionPane.showMessageDialog(this,
                "CUE sheet created\n" + cue.getName() + " with WAV " + wavCue.getName(),
                "Info",
                JOptionPane.INFORMATION_MESSAGE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the Time List table. Row 0 is the album, row 1 the first track at 00:00, and there is
	 * one row per sorted bound with its time rounded to CD frames. Titles shift by one because
	 * track 1 has no bound; missing ones are named Unknown Title n and Unknown Artist n, with n
	 * the row's track id.
	 */
	private void openTimeList(java.awt.event.ActionEvent evt) {
		playList = new String[boundList.size() + 2][4];
		Collections.sort(boundList);
		
		playList[0][0] = "0";
		playList[0][1] = "Album";
		playList[0][2] = album[0];
		playList[0][3] = album[1];

		playList[1][0] = "1";
		playList[1][1] = "00:00;00.0F";
		if(0 < titles.size()) {
			playList[1][2] = titles.get(0)[0];
			playList[1][3] = titles.get(0)[1];
		} else {
			playList[1][2] = "Unknown Title 1";
			playList[1][3] = "Unknown Artist 1";
		}
		for(int i = 0; i < boundList.size(); i++) {
			playList[i + 2][0] = String.valueOf(i + 2);
			long l = boundList.get(i);
			l = ((l & 1) == 0) ? l >> 1 : (l + 1) >> 1;
			playList[i + 2][1] = cddaTime(l, CDDA_FRAME_UNIT);
			if((i + 1) <= titles.size() - 1) {
				playList[i + 2][2] = titles.get(i + 1)[0];
				playList[i + 2][3] = titles.get(i + 1)[1];
			} else {
				playList[i + 2][2] = "Unknown Title " + playList[i + 2][0];
				playList[i + 2][3] = "Unknown Artist " + playList[i + 2][0];
			}
		}
		
		// The dialog reports back through dialogClose, which is registered as its CloseListener.
		TimeListDlg tt = new TimeListDlg(this);
		tt.setCloseListener(this);
		tt.setData(playList, lastDir);
		tt.setVisible(true);
	}
	
	/**
	 * Takes the album data from row 0 and the titles from the following rows, overwriting existing
	 * entries in place and appending the rest. Times in column 1 are not read back, so boundList
	 * is unaffected.
	 */
	@Override
	public void dialogClose(String[][] result) {
		album[0] = result[0][2];
		album[1] = result[0][3];
		for(int i = 1; i < result.length; ++i) {
			if(i <= titles.size()) {
				titles.get(i - 1)[0] = result[i][2];
				titles.get(i - 1)[1] = result[i][3];
			} else {
				titles.add(new String[] {result[i][2], result[i][3]});
			}
		}
	}
	
	private void formComponentResized(java.awt.event.ComponentEvent evt) {
	}
	
	/**
	 * Exit the Application 
	 **/
	private void exitForm(java.awt.event.WindowEvent evt) {
		if(waveTempFile[0] != null && waveTempFile[0].exists()) {
			waveTempFile[0].delete();
		}
		if(waveTempFile[1] != null && waveTempFile[1].exists()) {
			waveTempFile[1].delete();
		}
		
		loadThread = null;
		
		conf.setProperty("lastDir", lastDir);
		// Levels are stored in hex, so 768 is written as 0x300, the form the constructor reads
		// back.
		conf.setProperty("coarseSearchLowLevel", "0x" + Integer.toHexString(coarseLow));
		conf.setProperty("fineSearchLowLevel", "0x" + Integer.toHexString(fineLow));
		
		try {
			// Saved to the working directory, the same path the constructor reads.
			conf.store(new FileWriter("./" + getClass().getSimpleName() + ".properties"), "boundsearch");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Builds the frame on the event dispatch thread.
		java.awt.EventQueue.invokeLater(new Runnable() {	        	
			public void run() {
				try {
					new BoundSearch().setVisible(true);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    /**
     * indexが起点のリトルエンディアン4byteを32bit数値にして返す
     * @param c
     * @param offset
     * @return
     * @throws ArrayIndexOutOfBoundsException
     */
    private static int getInt(byte[] c, int offset) throws ArrayIndexOutOfBoundsException {
    	// Assembles four little-endian bytes into an int, lowest byte first, so the bytes 01 02 03
    	// 04 give 0x04030201.
    	return (((c[offset + 3] & 0xFF) << 8 
    			| c[offset + 2] & 0xFF) << 8 
    			| c[offset + 1] & 0xFF) << 8
    			| c[offset + 0] & 0xFF;
    }
	
    /**
     * indexが起点のデータ2byteを16bit数値にして返す
     * @param c
     * @param offset
     * @param bigEndian (16bit value of little endian if false)
     * @return
     * @throws ArrayIndexOutOfBoundsException
     */
    private static short getShort(byte[] c, int offset, boolean bigEndian) throws ArrayIndexOutOfBoundsException {
    	// Masks with 0xFF before shifting so that sign extension of a byte cannot reach the high
    	// bits; the bytes 0x12, 0x34 give 0x1234 big-endian and 0x3412 little-endian.
    	short res;
    	
    	if(bigEndian) {
    		res = (short)((c[offset] & 0xFF) << 8 | (c[offset + 1] & 0xFF));
    	} else {
    		res = (short)((c[offset + 1] & 0xFF) << 8 | (c[offset] & 0xFF));
    	}
    	return res;
    }
    	
	/**
	 * 指定範囲を解析し、境界候補をlevList2に登録する.
	 * @param x1 スキャンの初点 frame-unit
	 * @param x2 スキャンの終点 frame-unit
	 */
	private void analyze(long x1, long x2) {
		// Scans frames x1 to x2 for fine candidates in steps of inc frames, which at 44100 Hz is
		// 294/12 = 24 frames. The level here is 256, independent of the configured levels, and
		// exceptions are only printed.
		long inc = (long)rate / 150 / 12;
		
		do {
			try {
				wdata[0].open();
				wdata[0].setLow(256);
				wdata[0].analyze(levList2, x1, x2, inc);
				wdata[0].close();
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		} while(false);
		
		return;
	}
	
	/**
	 * ユーザのファイル選択画面 (JFileChooser)を開く
	 * @param filters 選択対象の種類 (例　拡張子）
	 * @param dialogType 選択後の処理名 (JFileChooser.OPEN/SAVE_DIALOG)
	 * @param approveButton 処理確定ボタン名 ("OPEN" "上書きSave" "Save as new" など)
	 * @return 選択されたファイルのパス。キャンセル時はnull
	 */
	private String selectFile(javax.swing.filechooser.FileFilter[] filters,
			int dialogType, String approveButton) {
		
		// Opens in lastDir and accepts only files; the given filters are added next to the
		// chooser's own all-files filter.
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(lastDir);
		chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
		for(javax.swing.filechooser.FileFilter fx : filters) {
			chooser.addChoosableFileFilter(fx);
		}
		chooser.setDialogType(dialogType);
		if(javax.swing.JFileChooser.APPROVE_OPTION != chooser.showDialog(this, approveButton)) {
			return null;
		}
		File path = chooser.getSelectedFile();
		// lastDir follows the folder of each chosen file and is saved on exit.
		lastDir = path.getParent();
		return path.getPath();
	}
	
	/**
	 * Parses mm:ss;ff into CD frames at 75 per second, so "03:25;10" is 3×4500 + 25×75 + 10 =
	 * 15385. Text that does not match gives 0.
	 */
	private long parseCdda(String s) {
		int i = 0;
		long fn = 0;
		
		Matcher matcher = pattern.matcher(s);
		if(matcher.find()) {
			for(i = 1; i <= matcher.groupCount(); ++i) {
				String g = matcher.group(i);
				switch(i) {
				case 1:
					fn = Long.parseLong(g) * 60 * 75;
					break;
				case 2: 
					fn += Long.parseLong(g) * 75;
					break;
				case 3: 
					fn += Long.parseLong(g);
					break;
				default:
				}
			}
		}
		return fn;
	}

	/**
	 * Formats a position as mm:ss;ff.fF, where ff is the remaining milliseconds expressed in
	 * 1/75-second frames. FRAME_UNIT divides sample frames by the rate, and CDDA_FRAME_UNIT
	 * divides CD frames by 75: 15385 CD frames are 205133 ms and print as 03:25;10.0F.
	 */
	private String cddaTime(long frameNo, int frameUnit) {
		String res = "";
		int timeMo = 0;
		int rest = 0;
		
		switch(frameUnit) {
		case FRAME_UNIT:
			timeMo = (int)(frameNo * 1000 / (long)rate);
			rest = timeMo % 60000;
			res = MessageFormat.format(
					"{0,number,00}:{1,number,00};{2,number,00.0}F", timeMo / 60000, 
					rest / 1000, ((double)(rest % 1000)) * 75 / 1000.0);
			break;
		case CDDA_FRAME_UNIT:
			timeMo = (int)(frameNo * 1000 / 75);
			rest = timeMo % 60000;
			res = MessageFormat.format(
					"{0,number,00}:{1,number,00};{2,number,00.0}F", timeMo / 60000, 
					rest / 1000, ((double)(rest % 1000)) * 75 / 1000.0);
			break;
		}
		return res;
	}

	/**
	 * Same arithmetic as cddaTime, printed as mm:ss:ff with whole frames, the time form CUE sheets
	 * use.
	 */
	private String cueTime(long frameNo, int unitType) {
		String res = "";
		int timeMo = 0;
		int rest = 0;
		
		switch(unitType) {
		case FRAME_UNIT:
			timeMo = (int)(frameNo * 1000 / (long)rate);
			rest = timeMo % 60000;
			res = MessageFormat.format(
				"{0,number,00}:{1,number,00}:{2,number,00}", timeMo / 60000, 
				rest / 1000, ((double)(rest % 1000)) * 75 / 1000.0);
			break;
		case CDDA_FRAME_UNIT:
			timeMo = (int)(frameNo * 1000 / 75);
			rest = timeMo % 60000;
			res = MessageFormat.format(
					"{0,number,00}:{1,number,00}:{2,number,00}", timeMo / 60000, 
					rest / 1000, ((double)(rest % 1000)) * 75 / 1000.0);
			break;
		}

		return res;
	}
	
	/**
	 * clipを指定フレーム位置からループ再生し、再生位置の表示を更新する
	 * (一時停止からの再開時は位置を変えない)
	 */
	private void clipStart(int framePos0) {
    	// Plays the loaded clip and tracks its position until playState leaves PLAY_ON or this
    	// thread stops being loadThread. A resume from PLAY_PAUSE keeps the clip's own position;
    	// any other state seeks to framePos0 first.
    	double framesPerPixel = (rate) / 150.0;
    	long end = endPos1 - startPos1;

    	Thread me = Thread.currentThread();
        try {
			switch(playState) {
			case PLAY_PAUSE:
				System.out.println("PAUSE -> RESTART");
				break;
			default:	//typical PLAY_NULL
				System.out.println("????? -> START");
				clip.setFramePosition(framePos0);
				System.out.println(MessageFormat.format("set frame-pos {0}", String.valueOf(framePos0)));
				break;
			}
			playState = PLAY_ON;
			// loop(10) plays the whole clip, from loop point 0 to the end, and repeats it ten more
			// times.
			clip.loop(10);
			clip.start();
			// Every 10 ms the looped position is folded into the window and turned into a canvas2
			// pixel, 294 frames per pixel at 44100 Hz, which moves the black marker and the time
			// label.
			while(playState == PLAY_ON && me == loadThread) {
				framePos = clip.getLongFramePosition() % end;
				playingPos = (int)(framePos / framesPerPixel);
				canvas2.repaint();
				label2.setText(MessageFormat.format("Time: {0}", cddaTime(startPos1 + framePos, FRAME_UNIT)));
				Thread.sleep(10);
			}

		} catch(InterruptedException x) {
		}
    	System.out.println("clip played");


	}
	
	private void loadWave() {
		// graphWidth is first the window length in frames, 8 × rate as set by playClip, and sizes
		// the PCM buffer: 352800 frames × 4 bytes for 16-bit stereo at 44100 Hz is 1411200 bytes.
		int graphWidth = (int)(endPos1 - startPos1);
		assert(graphWidth == (int)rate * 8): "8sec frame length unmatch" + graphWidth + "<>" + rate * 8;
		byte[] pcmm = new byte[graphWidth * frameSize];
		// It then becomes the canvas2 width at 150 pixels per second, which is 1200 for any rate.
		graphWidth = graphWidth * 75 * 2 / (int)rate;
		int[] width = null;
		int div = 0;
		
		// For each listed rate, div times the mean of width equals rate/150, the frames in one
		// canvas2 pixel: 14 × 21 = 294 at 44100 Hz, and 10 × 21⅓ ≈ 213.3 at 32000 Hz. Other rates
		// leave div at 0 and width null.
		switch((int)rate) {
			case 48000: div = 16;
			width = new int[] { 20 };
			break;
			case 22050: div = 7;
			width = new int[] { 21 };
			break;
			case 24000: div = 8;
			width = new int[] { 20 };
			break;
			case 32000: div = 10;
			width = new int[] { 21, 22, 21 };
			break;
			case 44100: div = 14;
			width = new int[] { 21 };
			break;
			case 16000: div = 5;
			width = new int[] { 21, 22, 21 };
			break;
		}
		do {
			//CDDA frame units
			zoom = null;
			// canvas2 is resized to the new image so the scroll pane covers all 1200 pixels.
			Image g = canvas2.createImage(graphWidth, GRAPHIC_HEIGHT);
			zoom = g;
			Dimension d = new Dimension(g.getWidth(canvas2), g.getHeight(canvas2));
			canvas2.setPreferredSize(d);	//ease scroll
			canvas2.setSize(d);	//ease scroll
			
			System.out.println(MessageFormat.format(
					"graph-width:{0}, time:8 sec.", graphWidth));
			
			playState = PLAY_NULL;
			
			try {
				// The fine drawing uses fineLow and hands over levList2 for this window's
				// candidates.
				wdata[0].open();
				wdata[0].setLow(fineLow);
				wdata[0].printGraph(g.getGraphics(), levList2, startPos1, endPos1, div, width, 5);
				wdata[0].close();
				g.flush();
				canvas2.repaint();
				
				// The window's raw PCM is read into pcmm and played through a Clip in the file's
				// format; this object listens for the clip's line events (see update).
				wdata[0].open();
				wdata[0].getRawDataAt(startPos1, endPos1 - startPos1, pcmm);
				wdata[0].close();
	        	clip = (Clip)javax.sound.sampled.AudioSystem.getLine(
	        			new javax.sound.sampled.DataLine.Info(javax.sound.sampled.Clip.class, wdata[0].getAudioFormat()));
	        	clip.open(wdata[0].getAudioFormat(), pcmm, 0, pcmm.length);
	        	clip.addLineListener(this);
	        	// Loop points 0 to -1 cover the whole clip, which is the full 8-second window.
	        	clip.setLoopPoints(0, -1);
	        	
	        	// clipStart blocks this worker until playback stops or loadThread changes.
	        	clipStart(0);
				
			} catch (javax.sound.sampled.LineUnavailableException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while(false);
    	// Releasing loadThread marks the load as finished. Later Play/Pause presses start new
    	// threads. A newer thread that Play has started meanwhile keeps its place.
    	if(loadThread == Thread.currentThread()) loadThread = null;
	}
	
    private void displayPlayPos() {
		
	}
    
	@Override
	public void run() {
		// Stale workers do nothing, because only the thread currently in loadThread acts. Without
		// a clip the window is loaded and played; otherwise playback resumes at framePos.
		if(Thread.currentThread() == loadThread) {
			if(clip == null) {	// First time
				loadWave();
			} else {
				clipStart((int)framePos);
			}
		}
	}
	
	@Override
	public void update(LineEvent evt) {
		System.out.println(evt.getType().toString());
		
		if(evt.getType() == LineEvent.Type.START)
			playState = PLAY_ON;
		else
			playState = PLAY_PAUSE;
		
		long pos = evt.getFramePosition();
		if(pos != 0 && pos % (endPos1 - startPos1) == 0) {
			framePos = 0;
			playState = PLAY_END;
		}
		System.out.println("frame-pos:" + String.valueOf(evt.getFramePosition()));
	}
	
	/**
	 * Paints the overview: the image, an XOR band 9 pixels wide around playStartX for the loaded
	 * window, the red candidates in seconds, and the yellow bounds converted from 1/150 s to
	 * seconds, so 9000 is drawn at x = 60.
	 */
	private void canvasPaint(Graphics g) {
        if(graph == null) return;
        
        g.drawImage(graph, 0, 0, this);
		if(0 <= playStartX) {
			g.setColor(Color.darkGray);
			int len = 9;
			if(graph.getWidth(this) < playStartX + 4) {
				len = graph.getWidth(this) - playStartX + 4;
			}
	        g.setXORMode(Color.white);
	        g.fillRect(playStartX - 5, 0, len, GRAPHIC_HEIGHT);
		}
        g.setPaintMode();
        
        g.setColor(Color.red);
        for(Long l : levList1.keySet()) {
			g.drawLine(l.intValue(), 0, l.intValue(), GRAPHIC_HEIGHT - 1);
        }
		g.setColor(Color.yellow);
        for(Long l : boundList) {
			g.drawLine(l.intValue() / 75 / 2, 0, l.intValue() / 75 / 2, GRAPHIC_HEIGHT - 1);
        }
		
        g.setColor(Color.black);
        g.drawLine(graph.getWidth(this), 0, graph.getWidth(this), graph.getHeight(this));
        g.drawLine(0, graph.getHeight(this), graph.getWidth(this), graph.getHeight(this));
	}

	/**
	 * @param g
	 */
	private void zoomPaint(Graphics g) {
        // Paints the zoom view: the image, the black play marker at playingPos, the red fine
        // candidates, the yellow bounds shifted by the window start (bounds outside the window
        // fall off the image), and the bar being dragged.
        if(zoom == null) return;
        
        g.drawImage(zoom, 0, 0, this);
        g.setColor(Color.black);
        g.drawLine(playingPos, 0, playingPos, GRAPHIC_HEIGHT - 1);
        
        g.setColor(Color.red);
        for(Long l : levList2.keySet()) {
			g.drawLine(l.intValue(), 0, l.intValue(), GRAPHIC_HEIGHT - 1);
        }
		g.setColor(Color.yellow);
		
        for(Long l : boundList) {
        	// Uses the same window-start shift as the click handlers, so a bound drawn here is
        	// found again by a click at the same x.
        	int bound = (int)(l - (startPos1 * 75 * 2 / (long)rate));	//frame to 1/75sec*2
			g.drawLine(bound, 0, bound, 511);
        }
		if(0 <= draggingBar) {
			g.drawLine(draggingBar, 0, draggingBar, GRAPHIC_HEIGHT - 1);
		}
        
        g.setColor(Color.black);
        g.drawLine(zoom.getWidth(this), 0, zoom.getWidth(this), zoom.getHeight(this));
        g.drawLine(0, zoom.getHeight(this), zoom.getWidth(this), zoom.getHeight(this));
	}

}
