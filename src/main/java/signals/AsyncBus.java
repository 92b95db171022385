package signals;

/**
 * Bus that changes on its own period
 */
public class AsyncBus extends AsyncSignal {
	private static final long serialVersionUID = 1L;

	public AsyncBus(String name) {
		super(name);
		this.bus = true;
	}

	public AsyncBus(String name, int freq) {
		super(name, freq);
		this.bus = true;
	}
}
