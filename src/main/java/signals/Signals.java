package signals;

import java.io.Serializable;

/**
 * Common base of the signals of a chronogram
 */
public class Signals implements Serializable {
	private static final long serialVersionUID = 1L;

	// Period in pixels of a new signal, inside the range of the dialog's "Period" slider
	protected static final int DEFAULT_WIDTH = 20;

	// Next id to give to a signal
	private static int idBank = 0;

	public int id = -1; // -1 for the template edited by an Add dialog
	public String name;
	public boolean clock = false;
	public boolean dependsOnClk = false;
	public boolean bus = false;
	public boolean displayRisingEdges = false;
	public boolean clkToQdelay = false;
	public int[] wave = new int[500]; // One value a step, constant (all 0) at first
	public int widthUnit = DEFAULT_WIDTH;
	public int clockDomainId = -1;
	public float ratio;
	public int setUpTime = 0;

	/**
	 * Template edited by an Add dialog: it takes no id
	 */
	public Signals(String name) {
		this.name = name;
	}

	/**
	 * Real signal: it takes the next id from the bank
	 */
	protected Signals(String name, int widthUnit) {
		this.name = name;
		this.widthUnit = widthUnit;
		this.id = idBank++;
	}

	public static void setIdBank(int id) {
		idBank = id;
	}
}
