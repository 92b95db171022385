package signals;

/**
 * Bus that changes once a period of its clock
 */
public class SyncBus extends SyncSignal {
	private static final long serialVersionUID = 1L;

	public SyncBus(String name) {
		super(name);
		this.bus = true;
	}

	public SyncBus(String name, int clockDomain) {
		super(name, clockDomain);
		this.bus = true;
	}
}
