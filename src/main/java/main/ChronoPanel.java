package main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JPanel;

import signals.Clock;
import signals.Signals;

/**
 * Canvas of one chronogram: draws its signals and lets the user select and edit them
 */
public class ChronoPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	// Layout in pixels
	static final int MARGIN = 100; // x where the waves begin, the names stand on its left
	static final int TOP = 30; // y of the first row, the assertions' texts stand above it
	static final int ROW = 40; // Height of a row
	static final int HIGH = 10; // y of a high value in its row
	static final int LOW = 30; // y of a low value in its row
	static final int DELAY = 4; // Clock to Q delay
	static final int SETUP = 6; // Setup time
	static final int GRID = 20; // Space between the background lines

	private static final Color SELECTION = new Color(210, 225, 255);
	private static final Stroke DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0);

	public ArrayList<Signals> signals = new ArrayList<>();
	public File openedFile = null;
	public boolean saveFileOk = false;
	public boolean modifToSave = false;
	public String fileName = "New";

	// Tools
	public boolean displayBackLines = false;
	public boolean antialiasing = false;
	public int nbrTimeLapse = 0;
	public ArrayList<Integer> timeLapses = new ArrayList<>();
	public ArrayList<Integer> assertionsX = new ArrayList<>();
	public ArrayList<String> assertionsText = new ArrayList<>();

	private int selected = -1; // Index of the selected signal, -1 when none
	private int clickX = MARGIN; // x of the last click, where the tools put their marks

	public ChronoPanel() {
		// The window listens for the Delete key itself, so the panel never takes the focus
		this.setFocusable(false);

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = (e.getY() - TOP) / ROW;
				selected = (e.getY() >= TOP && row < signals.size()) ? row : -1;
				clickX = e.getX();
				repaint();

				// Double-click: on the name to edit the signal, on the wave to edit its values
				if (e.getClickCount() == 2 && selected != -1) {
					if (e.getX() < MARGIN)
						editSignal(signals.get(selected));
					else if (!signals.get(selected).clock)
						editWave(signals.get(selected));
				}
			}
		});
	}

	public void add(Signals s) {
		signals.add(s);
		modifToSave = true;
		repaint();
	}

	public void releaseSelection() {
		selected = -1;
		repaint();
	}

	public void removeSelected() {
		if (selected != -1) {
			signals.remove(selected);
			selected = -1;
			modifToSave = true;
			repaint();
		}
	}

	/**
	 * Add a time lapse where the user clicked last
	 */
	public void addTimeLapse() {
		timeLapses.add(clickX);
		nbrTimeLapse = timeLapses.size();
		modifToSave = true;
	}

	public void removeTimeLapse() {
		timeLapses.clear();
		nbrTimeLapse = 0;
		modifToSave = true;
	}

	/**
	 * Ask for the text of an assertion and add it where the user clicked last
	 */
	public void newAssertion() {
		DialogBox db = new DialogBox(null, "Add assertion");
		db.showDialog();
		if (db.valid) {
			assertionsX.add(clickX);
			assertionsText.add(db.name);
			modifToSave = true;
		}
	}

	public void removeAssertions() {
		assertionsX.clear();
		assertionsText.clear();
		modifToSave = true;
	}

	/**
	 * Edit the properties of a signal
	 */
	private void editSignal(Signals s) {
		DialogBox db = new DialogBox(null, "Edit " + s.name, s);
		db.showDialog();
		if (!db.valid)
			return;

		s.name = db.name;
		if (s.clock) {
			s.displayRisingEdges = db.displayRisingEdges;
			((Clock) s).beginOnRisingEdge(db.beginOnRisingEdge);
			s.dependsOnClk = db.clkDependency;
			if (db.clkDependency) {
				s.clockDomainId = db.clockDomain;
				s.ratio = db.ratio;
			} else {
				s.widthUnit = db.freq;
			}
		} else {
			if (s.dependsOnClk)
				s.clockDomainId = db.clockDomain;
			else
				s.widthUnit = db.freq;
			s.setUpTime = db.setUp ? SETUP : 0;
			s.clkToQdelay = db.clkToQdelay;
		}
		modifToSave = true;
		repaint();
	}

	/**
	 * Edit the wave values of a signal
	 */
	private void editWave(Signals s) {
		DialogBox db = new DialogBox(null, "Wave values of " + s.name, s, true);
		db.showDialog();
		if (db.valid) {
			s.wave = db.waveSet;
			modifToSave = true;
			repaint();
		}
	}

	/**
	 * The clock whose id is given, null if there is none
	 */
	private Signals clockOf(int id) {
		for (Signals s : signals) {
			if (s.clock && s.id == id)
				return s;
		}
		return null;
	}

	/**
	 * Width in pixels of one value of a signal's wave
	 */
	private float step(Signals s) {
		Signals ref = clockOf(s.clockDomainId);
		if (s.clock)
			return (s.dependsOnClk && ref != null ? ref.widthUnit * s.ratio : s.widthUnit) / 2f;
		// A synchronous signal changes once a period of its clock
		if (s.dependsOnClk && ref != null)
			return 2 * step(ref);
		return s.widthUnit;
	}

	/**
	 * x where the value wave[i] of a signal of that step begins
	 */
	private int x(Signals s, float step, int i) {
		if (i == 0)
			return MARGIN;
		return MARGIN + Math.round(i * step) + (s.clkToQdelay ? DELAY : 0);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());

		if (displayBackLines) {
			g2.setColor(Color.LIGHT_GRAY);
			for (int x = MARGIN; x < ChronoWindow.WIDTH; x += GRID)
				g2.drawLine(x, TOP, x, getHeight());
		}

		for (int r = 0; r < signals.size(); r++) {
			int y = TOP + r * ROW;
			if (r == selected) {
				g2.setColor(SELECTION);
				g2.fillRect(0, y, getWidth(), ROW);
			}
			g2.setColor(Color.BLACK);
			g2.drawString(signals.get(r).name, 10, y + ROW / 2 + 5);
			drawWave(g2, signals.get(r), y);
		}

		// Rising edges of the clocks, across all rows
		g2.setStroke(DASHED);
		for (Signals s : signals) {
			if (!s.clock || !s.displayRisingEdges)
				continue;
			float step = step(s);
			for (int i = 0; i < s.wave.length && x(s, step, i) < ChronoWindow.WIDTH; i++) {
				if (s.wave[i] == 1 && (i == 0 || s.wave[i - 1] == 0))
					g2.drawLine(x(s, step, i), TOP, x(s, step, i), getHeight());
			}
		}

		// Assertions, their text on top
		g2.setColor(Color.BLUE);
		for (int i = 0; i < assertionsX.size(); i++) {
			g2.drawLine(assertionsX.get(i), TOP, assertionsX.get(i), getHeight());
			g2.drawString(assertionsText.get(i), assertionsX.get(i) + 3, TOP - 10);
		}
		g2.setStroke(new BasicStroke());

		// Time lapses: two slanted parallel lines in each row, blank between them
		for (int x : timeLapses) {
			for (int r = 0; r < signals.size(); r++) {
				int top = TOP + r * ROW + 2, bottom = TOP + (r + 1) * ROW - 2;
				g2.setColor(Color.WHITE);
				g2.fillPolygon(new int[] {x - 8, x - 2, x + 8, x + 2}, new int[] {bottom, bottom, top, top}, 4);
				g2.setColor(Color.BLACK);
				g2.drawLine(x - 8, bottom, x + 2, top);
				g2.drawLine(x - 2, bottom, x + 8, top);
			}
		}
	}

	/**
	 * Draw the wave of a signal in the row that begins at y
	 */
	private void drawWave(Graphics2D g2, Signals s, int y) {
		int[] w = s.wave;
		float step = step(s);
		for (int i = 0; i < w.length && x(s, step, i) < ChronoWindow.WIDTH; i++) {
			int xa = x(s, step, i);
			int xb = Math.min(x(s, step, i + 1), ChronoWindow.WIDTH);
			// A one-bit signal starts from low, a bus from its first value
			boolean change = w[i] != (i > 0 ? w[i - 1] : s.bus ? w[0] : 0);

			if (change && s.setUpTime > 0) {
				g2.setColor(Color.LIGHT_GRAY);
				g2.fillRect(xa - s.setUpTime, y + HIGH, s.setUpTime, LOW - HIGH);
				g2.setColor(Color.BLACK);
			}

			if (s.bus) {
				// Two lines that cross where the value changes, the value written between them
				int mid = y + (HIGH + LOW) / 2;
				int left = change ? xa + 3 : xa;
				int right = (i + 1 < w.length && w[i + 1] != w[i]) ? xb - 3 : xb;
				g2.drawLine(left, y + HIGH, right, y + HIGH);
				g2.drawLine(left, y + LOW, right, y + LOW);
				if (change) {
					g2.drawLine(xa - 3, y + HIGH, xa + 3, y + LOW);
					g2.drawLine(xa - 3, y + LOW, xa + 3, y + HIGH);
				}
				if (change || i == 0)
					g2.drawString(Integer.toString(w[i]), xa + 5, mid + 5);
			} else {
				int level = y + (w[i] == 1 ? HIGH : LOW);
				g2.drawLine(xa, level, xb, level);
				if (change)
					g2.drawLine(xa, y + HIGH, xa, y + LOW);
			}
		}
	}
}
