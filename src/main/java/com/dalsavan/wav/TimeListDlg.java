/*
 * Shows an editable four-column table (#, Time, Title, Artist(s)) in a dialog. Its buttons insert
 * a row above the selection, delete the selected row, or write all rows to a chosen text file.
 * Insert and delete keep column # equal to each row's index by renumbering the rows below the
 * change. setData replaces the rows from a String[][], and closing the window hands the rows back
 * as a String[][] to the CloseListener, if one is set.
 */
package com.dalsavan.wav;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TimeListDlg extends JDialog implements ActionListener, WindowListener {

	private static final long serialVersionUID = 1L;

	/**
	 * One filter instance is shared by all dialogs and is used only by the save chooser.
	 */
	static private final BoundSearch.MyFileFilter	txtFileFilter = new BoundSearch.MyFileFilter( ".+\\.(txt|TXT|csv|CSV|tsv|TSV)", "Text|CSV|TSV files" );

	/**
	 * The callback receives the table rows, in column order #, Time, Title, Artist(s), when the
	 * user closes the window.
	 */
	public interface CloseListener {
		public void dialogClose(String[][] data);
	}

	/**
	 * Static, so every dialog starts its chooser in the folder last passed to setData or picked in
	 * save.
	 */
	private static String			lastDir = "./";

	private Container				pane;
	private JPanel					pnl_north;
	private JTable					table;
	private JScrollPane				scroll;
	private DefaultTableModel		model;
	private JButton					btn_ins, btn_del, btn_save;

	private CloseListener			listener;

	private TimeListDlg() {}

	public TimeListDlg( Frame owner ) {
		this( owner, "Time List", false );
	}

	public TimeListDlg( Frame owner, boolean modal ) {
		this( owner, "Time List", modal );
	}

	public TimeListDlg( Frame owner, String title, boolean modal ) {
		super( owner, title, modal);

		pane = this.getContentPane();
		pane.setLayout( new BorderLayout() );

		pnl_north = new JPanel();
		pnl_north.setLayout( new GridLayout( 1, 3 ) );

		btn_ins = new JButton( "Insert" );
		btn_ins.addActionListener( this );
		btn_del = new JButton( "Delete" );
		btn_del.addActionListener( this );
		btn_save = new JButton( "Save Title" );
		btn_save.addActionListener( this );

		pnl_north.add( btn_ins );
		pnl_north.add( btn_del );
		pnl_north.add( btn_save );

		table = new JTable();
		model = (DefaultTableModel)table.getModel();
		model.addColumn( "#" );
		model.addColumn( "Time" );
		model.addColumn( "Title" );
		model.addColumn( "Artist(s)" );

		// With no rows, nothing can be selected and the Insert and Delete handlers return at once;
		// this blank row gives them a first row to act on.
		model.addRow( new String[]{ "", "", "", "" } );
		table.getColumn( "#" ).setMaxWidth(30);
		table.getColumn( "Time" ).setMaxWidth(80);

		scroll = new JScrollPane();
		scroll.setViewportView( table );

		pane.add( pnl_north, BorderLayout.NORTH);
		pane.add( scroll, BorderLayout.CENTER);
		this.setSize( 400, 200 );

		this.addWindowListener( this );
	}

	public void setCloseListener( CloseListener l ) {
		listener = l;
	}

	/**
	 * Replaces every row with data, one row per inner array in column order #, Time, Title,
	 * Artist(s); the values in column # are kept as given, not recomputed.
	 */
	public void setData( String[][] data, String dir ) {
		lastDir = dir;

		model.setRowCount( 0 );
		for ( String[] s : data ) {
			model.addRow( s );
		}
	}

	private void insertRow( int n ) {
		// The new row takes number n, and rows below are renumbered so column # stays equal to the
		// row index. Its other cells start as empty strings.
		model.insertRow( n, new String[] { String.valueOf(n), "", "", "" } );
		// Selecting the new row means a second Insert adds yet another row above it.
		table.setRowSelectionInterval( n, n );

		for ( int i=n+1; i<model.getRowCount(); i++ )
			model.setValueAt( String.valueOf(i), i, 0 );
	}

	private void deleteRow( int n ) {
		// Rows after n shift up by one and are renumbered; deleting row 1 of rows 0..3 leaves rows
		// 0..2, and the former rows 2 and 3 are now numbered 1 and 2.
		model.removeRow( n );
		for ( int i=n; i<model.getRowCount(); i++ )
			model.setValueAt( String.valueOf(i), i, 0 );
	}

	private void save() {
		// ファイル選択ウインドウ
		JFileChooser	chooser = new JFileChooser( lastDir );
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter( txtFileFilter );
        if ( chooser.showSaveDialog( this ) != JFileChooser.APPROVE_OPTION)
            return;

		File file = chooser.getSelectedFile();
		// Remembered so the next chooser, here or in any other dialog, opens in this folder.
		lastDir = file.getParent();

		try {
			PrintStream	stream;
			stream = new PrintStream( file, "UTF-8" );
			// Each row becomes one UTF-8 line of tab-separated cells in the order #, Title,
			// Artist(s), Time; the row {"3", "1:02", "Song", "Band"} is written as 3, Song, Band
			// and 1:02, separated by tabs.
			for ( Vector v : model.getDataVector() ) {
				stream.print( (String)v.elementAt(0) );
				stream.print( '\t' );
				stream.print( (String)v.elementAt(2) );
				stream.print( '\t' );
				stream.print( (String)v.elementAt(3) );
				stream.print( '\t' );
				stream.println( (String)v.elementAt(1) );
			}

			stream.close();

		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			// A file that can't be opened or created is reported to the user in a message box; the
			// encoding error below is only printed.
			JOptionPane.showMessageDialog( this, e.getMessage(), "Save error", JOptionPane.ERROR_MESSAGE );

		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		int	row;

		// Insert and Delete act on the selected row and return when getSelectedRow gives -1.
		if ( btn_ins == e.getSource() ) {
			row = table.getSelectedRow();
			if ( row < 0 ) return;

			insertRow( row );

		} else if ( btn_del == e.getSource() ) {
			row = table.getSelectedRow();
			if ( row < 0 ) return;

			deleteRow( row );

		} else if ( btn_save == e.getSource() ) {
			save();
		}
	}

	@Override
	public void windowActivated( WindowEvent arg0 ) {
	}

	@Override
	public void windowClosed( WindowEvent arg0 ) {
	}

	@Override
	public void windowClosing( WindowEvent arg0 ) {
		if ( listener == null ) return;

		model = (DefaultTableModel)table.getModel();

		// One String[4] per row is filled in model order from the data vector; each cell is cast
		// to String.
		String[][] r = new String[model.getRowCount()][4];
		int i = 0;
		for ( Vector v : model.getDataVector() ) {
			r[i][0] = (String)v.elementAt(0);
			r[i][1] = (String)v.elementAt(1);
			r[i][2] = (String)v.elementAt(2);
			r[i][3] = (String)v.elementAt(3);
			i++;
		}

		listener.dialogClose( r );
	}

	@Override
	public void windowDeactivated( WindowEvent arg0 ) {
	}

	@Override
	public void windowDeiconified( WindowEvent arg0 ) {
	}

	@Override
	public void windowIconified( WindowEvent arg0 ) {
	}

	@Override
	public void windowOpened( WindowEvent arg0 ) {
	}
}
