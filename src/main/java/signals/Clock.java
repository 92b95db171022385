package signals;

/**
 * Clock: its wave alternates 0 and 1, one value a half period
 */
public class Clock extends Signals {
	private static final long serialVersionUID = 1L;

	public Clock(String name) {
		super(name);
		this.clock = true;
		this.beginOnRisingEdge(false);
	}

	/**
	 * Free clock of period freq
	 */
	public Clock(String name, int freq) {
		super(name, freq);
		this.clock = true;
		this.beginOnRisingEdge(false);
	}

	/**
	 * Clock of the same period as the clock clockDomain times ratio
	 */
	public Clock(String name, int freq, int clockDomain, float ratio) {
		this(name, freq);
		this.dependsOnClk = true;
		this.clockDomainId = clockDomain;
		this.ratio = ratio;
	}

	/**
	 * The wave starts high, with a rising edge at the start, or low
	 */
	public void beginOnRisingEdge(boolean rising) {
		for (int i = 0; i < wave.length; i++)
			wave[i] = (rising ? i + 1 : i) % 2;
	}
}
