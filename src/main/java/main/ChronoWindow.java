/*
 * Implements the editor's main window: a tabbed frame with one ChronoPanel per tab and File, Add
 * and Tools menus whose actions all work on the chronogram selected by the static index active.
 * The list chrono, the index active and the tabs pane are static and are kept in step: newChrono
 * appends a panel and its tab at the same index, and stateChanged copies the selected tab index
 * back into active. Opening, saving and exporting go through file choosers and Slot, then update
 * the panel's file, saved flag and tab title. Unsaved work is tracked per panel through
 * modifToSave, which decides whether quitting asks first and whether the tab title carries a star.
 */
package main;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import save.Filter;
import save.Slot;

import signals.AsyncBus;
import signals.AsyncSignal;
import signals.Clock;
import signals.Signals;
import signals.SyncBus;
import signals.SyncSignal;

import useful.ButtonTabComponent;

public class ChronoWindow extends JFrame implements KeyListener, ChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as the initial frame size and is overwritten with the new frame size on each resize.
	 */
	public static int WIDTH = 800;
	public static int HEIGHT = 500;

	/**
	 * Panels in tab order, so index i here is tab i in tabs.
	 */
	public static ArrayList<ChronoPanel> chrono = new ArrayList<>();
	/**
	 * Index into both chrono and tabs of the chronogram that menu actions and key presses act on.
	 */
	public static int active = 0;

	public static JTabbedPane tabs;

	// Menu bar and file choosers
	private JMenuBar menuBar = new JMenuBar();
	/**
	 * Used both to open and to save .chr files; its selected filter decides whether a chosen file
	 * is accepted.
	 */
	JFileChooser docChooser = new JFileChooser();
	JFileChooser imgChooser = new JFileChooser();

	// Menus
	private JMenu file = new JMenu("File");
	private JMenuItem file_new = new JMenuItem("New");
	private JMenuItem file_open = new JMenuItem("Open");
	private JMenuItem file_save = new JMenuItem("Save");
	private JMenuItem file_save_as = new JMenuItem("Save As..");
	private JMenuItem file_export = new JMenuItem("Export to..");
	private JMenuItem file_quit = new JMenuItem("Quit");

	private JMenu add = new JMenu("Add");
	private JMenuItem add_clock = new JMenuItem("Clock");
	private JMenuItem add_sync_signal = new JMenuItem("Synchronous Signal");
	private JMenuItem add_sync_bus = new JMenuItem("Synchronous Bus");
	private JMenuItem add_async_signal = new JMenuItem("Asynchronous Signal");
	private JMenuItem add_async_bus = new JMenuItem("Asynchronous Bus");

	private JMenu tools = new JMenu("Tools");
	private JMenu tools_timeLapse = new JMenu("Time Lapse");
	private JMenuItem tools_timeLapse_add = new JMenuItem("Add");
	private JMenuItem tools_timeLapse_removeAll = new JMenuItem("Remove all");
	private JMenu tools_back_lines = new JMenu("Background Lines");
	private JMenuItem tools_back_lines_show = new JMenuItem("Show/Hide");
	private JMenu tools_antialiasing = new JMenu("Antialiasing");
	private JMenuItem tools_antialiasing_on = new JMenuItem("On/Off");
	private JMenu tools_assertion = new JMenu("Assertion");
	private JMenuItem tools_assertion_add = new JMenuItem("Add");
	private JMenuItem tools_assertion_delete_all = new JMenuItem("Delete All");

	public ChronoWindow() {
		this.setTitle("Chronogram Editor v"+Main.version);
		this.setSize(WIDTH, HEIGHT);
		this.setLocationRelativeTo(null);
		this.addKeyListener(this);

		// These UIManager keys are set before the JTabbedPane is created so that the new pane
		// picks up the colours.
		UIManager.put("TabbedPane.borderHightlightColor", Color.BLACK);
		UIManager.put("TabbedPane.contentAreaColor", Color.WHITE);
		UIManager.put("TabbedPane.selected", Color.WHITE);
		tabs = new JTabbedPane();
		// Registering this frame keeps active in step with the tab the user selects.
		tabs.addChangeListener(this);
		// Keeps the tab strip from taking keyboard focus, so key presses such as Delete still
		// reach this frame's key listener.
		tabs.setFocusable(false);

		// Import file extensions to open/save windows
		docChooser.addChoosableFileFilter(new Filter(".chr", "Chronogram File"));
		imgChooser.addChoosableFileFilter(new Filter(".jpg, .png, .gif", ""));

		// Event when we change window size
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// For a resize the event's parameter string has the form "COMPONENT_RESIZED (x,y
				// WxH)", so the third space-separated token is, for example, "800x500)"; the loop
				// below drops the ")" to leave "800x500".
				String sizeA = e.paramString().split(" ")[2];
				String size = "";
				for (int i=0; i<sizeA.length(); i++) {
					if (sizeA.charAt(i) != ')')
						size += sizeA.charAt(i);
				}

				// With "800x500" the split on "x" gives WIDTH 800 and HEIGHT 500.
				WIDTH = Integer.parseInt(size.split("x")[0]);
				HEIGHT = Integer.parseInt(size.split("x")[1]);
				repaint();
			}
		});

		// Closing the frame does nothing on its own, so every close goes through quit, which can
		// refuse while there is unsaved work.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		file_new.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		file.add(file_new);
		file_open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		file.add(file_open);
		file_save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		file.add(file_save);
		file.add(file_save_as);
		file.addSeparator();
		file_export.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
		file.add(file_export);
		file.addSeparator();
		file.add(file_quit);

		add.add(add_clock);
		add.addSeparator();
		add.add(add_sync_signal);
		add.add(add_sync_bus);
		add.addSeparator();
		add.add(add_async_signal);
		add.add(add_async_bus);

		tools_timeLapse.add(tools_timeLapse_add);
		tools_timeLapse.add(tools_timeLapse_removeAll);
		tools.add(tools_timeLapse);
		tools_back_lines.add(tools_back_lines_show);
		tools.add(tools_back_lines);
		tools_antialiasing.add(tools_antialiasing_on);
		tools.add(tools_antialiasing);
		tools_assertion.add(tools_assertion_add);
		tools_assertion.add(tools_assertion_delete_all);
		tools.add(tools_assertion);

		// Listeners are attached before the menus are added to the bar and the frame is shown.
		initButtons();

		menuBar.add(file);
		menuBar.add(add);
		menuBar.add(tools);
		this.setJMenuBar(menuBar);
		this.getContentPane().add(tabs);

		this.setVisible(true);
	}

	/**
	 * Assign actions of menu items
	 */
	public void initButtons() {

		file_new.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				newChrono();
				repaint();
			}
		});

		file_open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Each open dialog starts in the working directory, whatever folder was used last.
				docChooser.setCurrentDirectory(new File("."));

				if (docChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					File choosenFile = docChooser.getSelectedFile();

					// A file the selected filter rejects is not loaded and no new tab is made.
					if (docChooser.getFileFilter().accept(choosenFile)) {
						// The new tab is created and made active first, so the id scan and file
						// bookkeeping below apply to it.
						newChrono();
						Slot.load(choosenFile);

						// Recalculation of the model to start on a reasonable id
						int maxId=0;
						// The scan looks for the highest signal id; with ids 0, 3 and 7 the bank
						// is set to 8, so signals added later get new ids.
						for (int i=0; i<chrono.get(active).signals.size(); i++) {
							maxId = Math.max(maxId, chrono.get(active).signals.get(i).id);
						}
						Signals.setIdBank(maxId+1);

						chrono.get(active).openedFile = choosenFile;
						// Marks the tab as tied to a file, so a plain Save writes straight back to
						// it without a dialog.
						chrono.get(active).saveFileOk = true;
						changeActiveTabTitle(choosenFile.getName());

					} else {
						JOptionPane.showMessageDialog(null, "File extension did not match \nExptected .chr", "Error", JOptionPane.ERROR_MESSAGE);
					}

				}
				repaint();
			}
		});

		file_save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				save(false, active);
			}
		});

		file_save_as.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				save(true, active);
			}
		});

		file_export.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				export();
			}
		});

		file_quit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				quit();
			}
		});


		add_clock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DialogBox db = new DialogBox(null, "Add clock", new Clock(""));
				db.showDialog();
				// A null name leaves the chronogram unchanged.
				if (db.name != null) {
					// A clock gets a domain and ratio only when a domain other than -1 and a
					// positive ratio were given; otherwise it is built from name and frequency
					// alone.
					if (db.clockDomain != -1 && db.ratio > 0) {
						chrono.get(active).add(new Clock(db.name, db.freq, db.clockDomain, db.ratio));
					}
					else {
						chrono.get(active).add(new Clock(db.name, db.freq));
					}
				}
			}
		});

		add_sync_signal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DialogBox db = new DialogBox(null, "Add synchronous signal", new SyncSignal(""));
				db.showDialog();
				if (db.name != null) {
					chrono.get(active).add(new SyncSignal(db.name, db.clockDomain));
				}
			}
		});

		add_sync_bus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DialogBox db = new DialogBox(null, "Add synchronous bus", new SyncBus(""));
				db.showDialog();
				if (db.name != null) {
					chrono.get(active).add(new SyncBus(db.name, db.clockDomain));
				}	
			}
		});

		add_async_signal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DialogBox db = new DialogBox(null, "Add asynchronous signal", new AsyncSignal(""));
				db.showDialog();
				if (db.name != null) {
					chrono.get(active).add(new AsyncSignal(db.name, db.freq));
				}
			}
		});

		add_async_bus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DialogBox db = new DialogBox(null, "Add asynchronous bus", new AsyncBus(""));
				db.showDialog();
				if (db.name != null) {
					chrono.get(active).add(new AsyncBus(db.name, db.freq));
				}
			}
		});

		tools_timeLapse_add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A chronogram can hold at most 5 time lapses: at 4 one more is added, at 5 an
				// error is shown instead.
				if (chrono.get(active).nbrTimeLapse < 5) {
					chrono.get(active).addTimeLapse();
					repaint();
				} else {
					JOptionPane.showMessageDialog(null, "Can not set more than 5 timelapses", "Error", JOptionPane.ERROR_MESSAGE);
				}		
			}
		});

		tools_timeLapse_removeAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				chrono.get(active).removeTimeLapse();
				tools_timeLapse_add.setEnabled(true);
				repaint();
			}
		});

		tools_back_lines_show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				// Toggling a display option counts as a change, so modifToSave is set and quitting
				// will ask for confirmation.
				chrono.get(active).displayBackLines = !chrono.get(active).displayBackLines;
				chrono.get(active).modifToSave = true;
				repaint();
			}
		});

		tools_antialiasing_on.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				chrono.get(active).antialiasing = !chrono.get(active).antialiasing;
				chrono.get(active).modifToSave = true;
				repaint();
			}
		});

		tools_assertion_add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				chrono.get(active).newAssertion();
				chrono.get(active).modifToSave = true;
				repaint();
			}
		});

		tools_assertion_delete_all.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				chrono.get(active).removeAssertions();
				chrono.get(active).modifToSave = true;
				repaint();
			}
		});

	}

	/**
	 * Close the program. If there are unsaved modifications it send a popup to confirm the closing of the editor
	 */
	public void quit() {
		// Verification of saved chronograms
		boolean okToQuit = true;
		// One unsaved chronogram is enough to make quitting ask for confirmation.
		for (int i=0; i<chrono.size(); i++) {
			if (chrono.get(i).modifToSave)
				okToQuit = false;
		}

		if (!okToQuit) {
			int option = JOptionPane.showConfirmDialog(null, "Some chronograms are not saved.\nExit Chronogram Editor ?", "Confirm exit", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Only YES exits; NO, CANCEL and closing the dialog all keep the editor open.
			if (option != JOptionPane.CANCEL_OPTION && option != JOptionPane.CLOSED_OPTION) {
				if (option == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
			}
		} else {
			System.exit(0);
		}

	}

	/**
	 * Export the chronogram as an image
	 */
	public void export() {
		// When the chronogram came from a file, the image dialog opens in that file's folder with
		// a suggested name; "trace.chr" becomes "trace.png".
		if (chrono.get(active).openedFile != null) {
			imgChooser.setCurrentDirectory(chrono.get(active).openedFile.getParentFile());
			imgChooser.setSelectedFile(new File(chrono.get(active).openedFile.getName().replaceFirst("chr$", "png")));
		} else {
			imgChooser.setCurrentDirectory(new File("."));
		}

		if (imgChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File choosenFile = imgChooser.getSelectedFile();

			if (imgChooser.getFileFilter().accept(choosenFile)) {
				// Deactivate any signal
				chrono.get(active).releaseSelection();

				// Buffer to record the image
				BufferedImage bufImg = new BufferedImage((int)chrono.get(active).getSize().getWidth(), (int)chrono.get(active).getSize().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				// The panel paints itself into the image, after the selection was released so no
				// highlight is drawn; the image has the panel's current size and no alpha channel.
				Graphics g = bufImg.getGraphics();
				chrono.get(active).paint(g);	// Draw the chronogram in the buffer

				try {
					// The format comes from the name's ending and each ending is checked
					// separately; a name ending in none of jpg, png or gif writes nothing.
					if (choosenFile.getName().endsWith("jpg"))
						ImageIO.write(bufImg, "JPG", choosenFile);
					if (choosenFile.getName().endsWith("png"))
						ImageIO.write(bufImg, "PNG", choosenFile);
					if (choosenFile.getName().endsWith("gif"))
						ImageIO.write(bufImg, "GIF", choosenFile);
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(null, "File directory error", "Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Error during exportation", "Error", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(null, "File extension error", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Save the chronogram in a file
	 * @param saveAs
	 * 		True for Save As, false for Save
	 * @param chrono_i
	 * 		Index of the chronogram to save
	 */
	public void save(boolean saveAs, int chrono_i) {
		// Quick save
		if (chrono.get(chrono_i).saveFileOk && !saveAs) {
			// Quick save: a chronogram already tied to a file is written back to it with no
			// dialog, unless Save As was chosen.
			Slot.save(chrono.get(chrono_i).openedFile);
			chrono.get(chrono_i).modifToSave = false;
		} 
		// Normal save / Save as
		else {
			// For a file-backed chronogram the dialog starts in that file's folder and suggests
			// its current name.
			if (chrono.get(chrono_i).openedFile != null) {
				docChooser.setCurrentDirectory(chrono.get(chrono_i).openedFile.getParentFile());
				docChooser.setSelectedFile(new File(chrono.get(active).openedFile.getName()));
			} else {
				docChooser.setCurrentDirectory(new File("."));
			}

			if (docChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				File choosenFile = docChooser.getSelectedFile();

				// We add the default extension of the file if it is not present
				String[] tmp = choosenFile.getName().split("[.]");
				// ext stays empty when the name has no dot, so "trace" becomes "trace.chr", while
				// "trace.chr" or "a.b" keep their names.
				String ext = "";
				if (tmp.length >= 2)
					ext = tmp[tmp.length - 1];
				if (ext == "") {
					choosenFile = new File(choosenFile.getPath()+".chr");
					System.out.println(choosenFile.getPath());
				}

				// Only a file accepted by the selected filter is saved; the chronogram then counts
				// as saved, is tied to this file and its tab takes the file name.
				if (docChooser.getFileFilter().accept(choosenFile)) {
					Slot.save(choosenFile);
					chrono.get(chrono_i).modifToSave = false;
					chrono.get(chrono_i).saveFileOk = true;
					chrono.get(chrono_i).openedFile = choosenFile;
					changeActiveTabTitle(choosenFile.getName());
				} else {
					JOptionPane.showMessageDialog(null, "File extension error", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		// Runs after each path, including a cancelled dialog, so the tab star matches the current
		// modifToSave.
		checkModifToSave();
	}

	/**
	 * Add a new tab with a new chronogram
	 */
	public void newChrono() {
		// Creating a JPanel for a Chronogram
		chrono.add(new ChronoPanel());
		// The new panel is the last element, so its index is both its tab index and the new active
		// index.
		active = chrono.size()-1;

		// Adding this Chronogram JPanel to an existing Swing JTabbedPane
		tabs.addTab("New", chrono.get(active));
		// A ButtonTabComponent replaces the plain tab title and is given the tab's index.
		tabs.setTabComponentAt(active, new ButtonTabComponent("New", active));
		tabs.setSelectedIndex(active);

		// A new tab is not tied to a file, so its first Save opens the dialog.
		chrono.get(active).saveFileOk = false;
	}

	public void changeActiveTabTitle(String title) {
		// The title is kept in fileName as well, since checkModifToSave adds or strips the star
		// from that stored name.
		tabs.setTabComponentAt(active, new ButtonTabComponent(title, active));
		chrono.get(active).fileName = title;
	}

	/**
	 * Add or remove a star (*) to the tab title depending on whether there are unsaved modifications
	 */
	public void checkModifToSave() {
		// Adds the star only if it is not there already, so repeated calls on a modified tab leave
		// a single star; with no pending changes a trailing star is removed.
		if (chrono.get(active).modifToSave) {
			// We add a star between the title and the close button
			if (!chrono.get(active).fileName.endsWith("*")) {
				tabs.setTabComponentAt(active, new ButtonTabComponent(chrono.get(active).fileName + "*", active));
				chrono.get(active).fileName += "*";
			}
		} else if (chrono.get(active).fileName.endsWith("*")) {
			// We remove the star previously added
			chrono.get(active).fileName = chrono.get(active).fileName.substring(0, chrono.get(active).fileName.length() - 1);
			tabs.setTabComponentAt(active, new ButtonTabComponent(chrono.get(active).fileName, active));

		}
	}

	@Override
	public void keyPressed(KeyEvent e) {

		// Delete removes the selection from the active chronogram; other keys are ignored.
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			chrono.get(active).removeSelected();
			repaint();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Fires when the user picks a tab and when newChrono selects its new tab, so active always
		// follows the visible tab.
		JTabbedPane pane = (JTabbedPane) e.getSource();
		active = pane.getSelectedIndex();
	}
}
