/*
 * Drives the editor end to end as a user would, on the Swing event thread: start launches the
 * program once and finds its window, and each test opens a fresh tab and works on the active
 * chronogram through menus, canvas clicks and dialogs. A modal dialog blocks the call that opens
 * it, so answer starts a watcher thread before that call; the watcher finds the dialog by title
 * and acts on it from the event queue. Drawing checks paint the panel into an image and test pixel
 * colours at positions derived from ChronoPanel's layout constants. The window and its tabs are
 * static and shared, so tabs accumulate from test to test.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import signals.AsyncBus;
import signals.AsyncSignal;
import signals.Clock;
import signals.Signals;
import signals.SyncBus;
import signals.SyncSignal;

/**
 * Uses the editor as a user does, through its menus, dialogs and canvas
 */
public class ChronoWindowTest {

	private static ChronoWindow window;
	/**
	 * Taken before any test adds a tab, so the startup test sees the window as it first opened.
	 */
	private static String firstTitle;
	private static int firstTabs;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A dialog that no test answers fails its test instead of holding the build
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void start() throws Exception {
		// main only queues the window's creation; the empty edt call waits behind it on the event
		// queue, so the window exists when the frames are searched.
		Main.main(new String[0]);
		edt(() -> {});
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ChronoWindow)
				window = (ChronoWindow) f;
		}
		firstTitle = ChronoWindow.tabs.getTitleAt(0);
		firstTabs = ChronoWindow.tabs.getTabCount();
	}

	@Before
	public void newTab() throws Exception {
		// Each test gets a new empty chronogram as the active one, so signals added by other tests
		// are not counted.
		edt(() -> window.newChrono());
	}

	@Test
	public void startOpensTheWindowWithOneNewTab() {
		assertTrue(window.getTitle().startsWith("Chronogram Editor v"));
		assertEquals("File", window.getJMenuBar().getMenu(0).getText());
		assertEquals("Add", window.getJMenuBar().getMenu(1).getText());
		assertEquals("Tools", window.getJMenuBar().getMenu(2).getText());
		assertEquals(1, firstTabs);
		assertEquals("New", firstTitle);
	}

	@Test
	public void addMenuAddsEachKindOfSignalAndCancelAddsNothing() throws Exception {
		String[] items = {"Clock", "Synchronous Signal", "Synchronous Bus", "Asynchronous Signal", "Asynchronous Bus"};
		for (String item : items) {
			// The watcher must start before the menu click, because the click blocks inside the
			// modal dialog until the watcher's action closes it. The dialog title is "Add " plus
			// the item in lower case.
			answer("Add " + item.toLowerCase(), d -> {
				find(d, JTextField.class, null).setText(item);
				click(d, "Valid");
			});
			menu("Add", item);
		}
		answer("Add clock", d -> click(d, "Cancel"));
		menu("Add", "Clock");

		Signals[] s = panel().signals.toArray(new Signals[0]);
		assertEquals(5, s.length);
		assertArrayEquals(new Object[] {Clock.class, SyncSignal.class, SyncBus.class, AsyncSignal.class, AsyncBus.class},
				Arrays.stream(s).map(Object::getClass).toArray());
		assertEquals("Synchronous Bus", s[2].name);
		assertTrue(s[2].bus && s[4].bus && !s[1].bus && !s[3].bus);
		// The synchronous dialogs list the clock already added
		assertEquals(s[0].id, s[1].clockDomainId);
		assertEquals(s[0].id, s[2].clockDomainId);
		// Ids come from one static counter that earlier tests also draw from, so only their order
		// is checked, not their values.
		assertTrue(s[0].id < s[1].id && s[1].id < s[4].id);
		assertTrue(panel().modifToSave);
	}

	@Test
	public void clickSelectsAndDeleteRemovesTheSelectedSignal() throws Exception {
		edt(() -> {
			panel().add(new AsyncSignal("a", 20));
			panel().add(new AsyncSignal("b", 20));
		});
		// Nothing selected: Delete removes nothing
		edt(() -> window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(2, panel().signals.size());

		// y = 30 + 40 + 5 = 75 gives row (75 - 30) / 40 = 1, the signal "b"; x = 300 is past
		// MARGIN, and a single click only selects.
		clickPanel(300, ChronoPanel.TOP + ChronoPanel.ROW + 5, 1);
		assertFalse(panel().isFocusable());
		edt(() -> window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(1, panel().signals.size());
		assertEquals("a", panel().signals.get(0).name);
	}

	@Test
	public void synchronousSignalFollowsTheClockPeriodSetInItsDialog() throws Exception {
		Clock clk = new Clock("clk", 20);
		edt(() -> {
			panel().add(clk);
			panel().add(new SyncSignal("d", clk.id));
		});
		int row = ChronoPanel.TOP + ChronoPanel.ROW;

		// An untouched empty field keeps a constant low wave low
		answer("Wave values of d", d -> click(d, "Valid"));
		clickPanel(300, row + 5, 2);
		assertEquals(0, Arrays.stream(panel().signals.get(1).wave).sum());

		// Wave values dialog on the signal's wave: "01" rises at the second step
		answer("Wave values of d", d -> {
			find(d, JTextField.class, null).setText("01");
			click(d, "Valid");
		});
		clickPanel(300, row + 5, 2);
		// The clock's step is 20 / 2 = 10 and d's is twice that, 20, so "01" rises at x = MARGIN +
		// 20 = 120.
		assertTrue(edge(ChronoPanel.MARGIN + 20, row));

		// A Cancel changes nothing
		answer("Edit clk", d -> {
			find(d, JTextField.class, null).setText("renamed");
			find(d, JSlider.class, null).setValue(70);
			click(d, "Cancel");
		});
		// x = 20 lies left of MARGIN, on the name of row 0, so the double-click opens the clock's
		// properties instead of its wave.
		clickPanel(20, ChronoPanel.TOP + 5, 2);
		assertEquals("clk", clk.name);
		assertEquals(20, clk.widthUnit);

		// Properties dialog on the clock's name: a period of 40 stretches the signal
		answer("Edit clk", d -> {
			// With a width of 40 the clock's step becomes 20 and d's 40, so d's rise moves from
			// MARGIN + 20 to MARGIN + 40.
			find(d, JSlider.class, null).setValue(40);
			find(d, JCheckBox.class, "Begin on Rising Edge").setSelected(true);
			click(d, "Valid");
		});
		clickPanel(20, ChronoPanel.TOP + 5, 2);
		// Beginning on a rising edge makes the wave (i + 1) % 2, that is 1, 0, 1, ..., so it
		// starts high.
		assertEquals(1, clk.wave[0]);
		assertTrue(edge(ChronoPanel.MARGIN + 40, row));
		assertFalse(edge(ChronoPanel.MARGIN + 20, row));
	}

	@Test
	public void setupTimeAndClockToQDelayChangeTheTransitions() throws Exception {
		AsyncSignal a = new AsyncSignal("a", 20);
		a.wave[1] = 1;
		edt(() -> panel().add(a));
		int row = ChronoPanel.TOP;
		assertTrue(edge(ChronoPanel.MARGIN + 20, row));

		answer("Edit a", d -> {
			find(d, JCheckBox.class, "Add setup time").setSelected(true);
			find(d, JCheckBox.class, "Left shift").setSelected(true);
			click(d, "Valid");
		});
		clickPanel(20, row + 5, 2);
		// The rise is expected at MARGIN + 20 + DELAY = 124, where x() puts step 1 once
		// clkToQdelay is set.
		int x = ChronoPanel.MARGIN + 20 + ChronoPanel.DELAY;
		assertTrue(edge(x, row));
		assertFalse(edge(ChronoPanel.MARGIN + 20, row));
		// The shaded setup box stands just before the transition
		BufferedImage img = draw();
		// The setup box fills from x - setUpTime to x - 1, so one pixel inside it is grey and one
		// pixel before it is not; row + 15 lies between HIGH and LOW.
		assertEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB(x - a.setUpTime + 1, row + 15));
		assertNotEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB(x - a.setUpTime - 1, row + 15));
	}

	@Test
	public void timeLapsesStopAtFiveAndAreRemovedTogether() throws Exception {
		// y = 5 is above TOP, so nothing is selected, yet the click still records x = 300 for the
		// tools. Integer division would give row 0 here; the y >= TOP test is what leaves the
		// selection at -1.
		clickPanel(300, 5, 1);
		for (int i = 0; i < 5; i++)
			menu("Tools", "Time Lapse", "Add");
		// addTimeLapse itself has no limit, so the refusal of the sixth lapse is expected from the
		// window's menu item.
		AtomicBoolean refused = answer("Error", d -> click(d, "OK"));
		menu("Tools", "Time Lapse", "Add");

		assertTrue(refused.get());
		assertEquals(5, panel().nbrTimeLapse);
		assertEquals(Integer.valueOf(300), panel().timeLapses.get(4));
		menu("Tools", "Time Lapse", "Remove all");
		assertEquals(0, panel().nbrTimeLapse);
		assertTrue(panel().timeLapses.isEmpty());
	}

	@Test
	public void assertionTakesItsTextAtTheLastClick() throws Exception {
		clickPanel(250, 5, 1);
		answer("Add assertion", d -> click(d, "Cancel"));
		menu("Tools", "Assertion", "Add");
		assertTrue(panel().assertionsX.isEmpty());

		answer("Add assertion", d -> {
			find(d, JTextField.class, null).setText("t1");
			click(d, "Valid");
		});
		menu("Tools", "Assertion", "Add");
		assertEquals(Arrays.asList(250), panel().assertionsX);
		assertEquals(Arrays.asList("t1"), panel().assertionsText);

		menu("Tools", "Assertion", "Delete All");
		assertTrue(panel().assertionsX.isEmpty() && panel().assertionsText.isEmpty());
	}

	@Test
	public void backLinesAndAntialiasingChangeTheDrawing() throws Exception {
		edt(() -> panel().add(new AsyncSignal("a", 20)));
		clickPanel(300, 5, 1);
		// The time lapse adds slanted lines, which give antialiasing edges to blend into grey once
		// it is on.
		menu("Tools", "Time Lapse", "Add");
		int x = ChronoPanel.MARGIN + ChronoPanel.GRID;
		// x = MARGIN + GRID lies on a background line and y = 200 is below the only row, so
		// nothing else draws there; the mask drops the alpha byte that getRGB returns.
		assertEquals(0xFFFFFF, draw().getRGB(x, 200) & 0xFFFFFF);
		assertEquals(0, greys(draw()));

		menu("Tools", "Background Lines", "Show/Hide");
		assertNotEquals(0xFFFFFF, draw().getRGB(x, 200) & 0xFFFFFF);
		menu("Tools", "Background Lines", "Show/Hide");
		menu("Tools", "Antialiasing", "On/Off");
		assertTrue(greys(draw()) > 0);
	}

	@Test
	public void saveAsOpenAndExportKeepTheChronogram() throws Exception {
		Clock clk = new Clock("clk", 30);
		edt(() -> {
			panel().add(clk);
			panel().add(new SyncBus("bus", clk.id));
			// A bus value other than 0 and 1 shows that the wave array itself survives the file.
			panel().signals.get(1).wave[0] = 7;
			panel().displayBackLines = true;
			panel().addTimeLapse();
		});
		answer("Add assertion", d -> {
			find(d, JTextField.class, null).setText("t1");
			click(d, "Valid");
		});
		menu("Tools", "Assertion", "Add");

		// Save As: a bare name gets ".chr"
		File saved = new File(folder.getRoot(), "run.chr");
		// A name without extension is expected to be completed to run.chr.
		choose("Save", new File(folder.getRoot(), "run"), false);
		menu("File", "Save As..");
		assertTrue(saved.isFile());
		assertEquals("run.chr", panel().fileName);
		assertFalse(panel().modifToSave);

		// Save writes again without asking
		edt(() -> panel().add(new AsyncSignal("late", 20)));
		long size = saved.length();
		menu("File", "Save");
		assertTrue(saved.length() > size);

		// Open brings it back in a new tab, and the ids go on after the loaded ones
		ChronoPanel first = panel();
		choose("Open", saved, true);
		menu("File", "Open");
		assertNotEquals(first, panel());
		assertEquals(Arrays.asList("clk", "bus", "late"), Arrays.asList(panel().signals.stream().map(s -> s.name).toArray()));
		// The loaded bus still refers to the clock by id, so the clock domain link survives the
		// save and load.
		assertEquals(clk.id, panel().signals.get(1).clockDomainId);
		assertEquals(7, panel().signals.get(1).wave[0]);
		assertTrue(panel().displayBackLines);
		assertEquals(1, panel().nbrTimeLapse);
		assertEquals(Arrays.asList("t1"), panel().assertionsText);
		int lastId = panel().signals.get(2).id;
		edt(() -> panel().add(new AsyncSignal("next", 20)));
		// The id counter must carry on after the loaded ids, so a new signal does not reuse one of
		// them.
		assertEquals(lastId + 1, panel().signals.get(3).id);

		// A wrong extension with the chronogram filter chosen is refused
		int tabs = ChronoWindow.tabs.getTabCount();
		// With the chronogram filter chosen, a .png name is expected to be refused, and no tab
		// opens.
		choose("Open", new File(folder.getRoot(), "run.png"), true);
		AtomicBoolean refused = answer("Error", d -> click(d, "OK"));
		menu("File", "Open");
		assertTrue(refused.get());
		assertEquals(tabs, ChronoWindow.tabs.getTabCount());

		// Export through the image filter, in each of its formats
		for (String ext : new String[] {"png", "jpg", "gif"}) {
			File img = new File(folder.getRoot(), "run." + ext);
			choose("Save", img, true);
			menu("File", "Export to..");
			BufferedImage read = ImageIO.read(img);
			assertNotNull(ext, read);
			assertEquals(panel().getWidth(), read.getWidth());
		}
	}

	@Test
	public void aFileThatCannotBeReadShowsAnError() throws Exception {
		// An empty file has no serialization header, so reading it fails and load shows its Error
		// dialog.
		File broken = folder.newFile("broken.chr");
		choose("Open", broken, true);
		AtomicBoolean refused = answer("Error", d -> click(d, "OK"));
		menu("File", "Open");
		assertTrue(refused.get());
	}

	@Test
	public void eachCloseButtonClosesItsOwnTab() throws Exception {
		edt(() -> {
			window.newChrono();
			window.newChrono();
		});
		int n = ChronoWindow.tabs.getTabCount();
		// The last three panels are the one opened by newTab and the two just added.
		ChronoPanel[] p = ChronoWindow.chrono.subList(n - 3, n).toArray(new ChronoPanel[0]);
		ChronoPanel start = ChronoWindow.chrono.get(0);

		// Closing the middle tab before the first and last checks that each button finds its tab
		// by its current index, since the indexes shift after each removal.
		closeTab(n - 2); // middle
		closeTab(0); // first
		closeTab(ChronoWindow.tabs.getTabCount() - 1); // last
		assertEquals(n - 3, ChronoWindow.chrono.size());
		assertFalse(ChronoWindow.chrono.contains(start) || ChronoWindow.chrono.contains(p[1]) || ChronoWindow.chrono.contains(p[2]));
		for (int i = 0; i < ChronoWindow.chrono.size(); i++)
			assertEquals(ChronoWindow.tabs.getComponentAt(i), ChronoWindow.chrono.get(i));
		assertEquals(p[0], panel());
	}

	@Test
	public void quitAsksWhenAChronogramIsNotSaved() throws Exception {
		edt(() -> panel().add(new AsyncSignal("a", 20)));
		// Answering No is expected to keep the program running, so later tests still have the
		// window.
		AtomicBoolean asked = answer("Confirm exit", d -> click(d, "No"));
		menu("File", "Quit");
		assertTrue(asked.get());
	}

	private static ChronoPanel panel() {
		return ChronoWindow.chrono.get(ChronoWindow.active);
	}

	private static void edt(Runnable r) throws Exception {
		// invokeAndWait returns only once r has run, and so only after any modal dialog that r
		// opened has closed.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Clicks the menu item at the end of the path, from the window's menu bar
	 */
	private static void menu(String... path) throws Exception {
		edt(() -> {
			Container c = window.getJMenuBar();
			for (String text : path)
				c = find(c, AbstractButton.class, text);
			((AbstractButton) c).doClick();
		});
	}

	private static void clickPanel(int x, int y, int count) throws Exception {
		edt(() -> panel().dispatchEvent(new MouseEvent(panel(), MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false, MouseEvent.BUTTON1)));
	}

	private static void closeTab(int i) throws Exception {
		edt(() -> find((Container) ChronoWindow.tabs.getTabComponentAt(i), JButton.class, "x").doClick());
	}

	/**
	 * Answers the next file chooser with a file, through the filter the window added when asked
	 */
	private static void choose(String title, File file, boolean filtered) {
		answer(title, d -> {
			JFileChooser fc = find(d, JFileChooser.class, null);
			// Index 0 of the choosable filters is the chooser's accept-all filter, so index 1 is
			// the first filter the window added.
			if (filtered)
				fc.setFileFilter(fc.getChoosableFileFilters()[1]);
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/**
	 * Acts on the next dialog of that title that shows, on the event thread, while the call that
	 * opened it waits. The flag tells whether it showed.
	 */
	private static AtomicBoolean answer(String title, Consumer<JDialog> act) {
		AtomicBoolean shown = new AtomicBoolean();
		Thread t = new Thread(() -> {
			// Polls every 20 ms for up to 10 seconds; if the dialog never shows, the flag stays
			// false and the test's own timeout ends the wait.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title)) {
						shown.set(true);
						// The watcher is not the event thread, so the action is queued there; it
						// runs inside the modal dialog's own event loop while the opening call
						// still waits.
						SwingUtilities.invokeLater(() -> act.accept((JDialog) w));
						return;
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon watcher that finds no dialog does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return shown;
	}

	private static void click(Container c, String text) {
		find(c, JButton.class, text).doClick();
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		// A JMenu keeps its items in its popup menu, so getMenuComponents is needed to reach them.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			// With text given, only a button whose label equals it matches; with null, the first
			// component of the type wins, searching depth first.
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static BufferedImage draw() throws Exception {
		BufferedImage img = new BufferedImage(panel().getWidth(), panel().getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> panel().paint(img.getGraphics()));
		return img;
	}

	/**
	 * Whether a one-bit signal's row that begins at y has a vertical edge at x
	 */
	private static boolean edge(int x, int y) throws Exception {
		// y + 20 is midway between HIGH and LOW, where only a vertical transition line draws
		// black; the flat levels lie at y + 10 and y + 30.
		return (draw().getRGB(x, y + 20) & 0xFFFFFF) == 0;
	}

	/**
	 * Pixels neither black nor white, as antialiasing draws
	 */
	private static int greys(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				n += rgb != 0 && rgb != 0xFFFFFF ? 1 : 0;
			}
		}
		return n;
	}
}
