package signals;

/**
 * One-bit signal that changes once a period of its clock
 */
public class SyncSignal extends Signals {
	private static final long serialVersionUID = 1L;

	public SyncSignal(String name) {
		super(name);
		this.dependsOnClk = true;
	}

	public SyncSignal(String name, int clockDomain) {
		super(name, DEFAULT_WIDTH);
		this.dependsOnClk = true;
		this.clockDomainId = clockDomain;
	}
}
