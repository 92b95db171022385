package signals;

/**
 * One-bit signal that changes on its own period
 */
public class AsyncSignal extends Signals {
	private static final long serialVersionUID = 1L;

	public AsyncSignal(String name) {
		super(name);
	}

	public AsyncSignal(String name, int freq) {
		super(name, freq);
	}
}
