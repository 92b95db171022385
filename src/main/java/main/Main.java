package main;

import javax.swing.SwingUtilities;

/**
 * Start of the chronogram editor
 */
public class Main {

	public static final String version = "1.0";

	public static void main(String[] args) {
		// Swing is only touched on the event thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Every Add and Tools item reads the active chronogram, so the window opens with one
				ChronoWindow window = new ChronoWindow();
				window.newChrono();
			}
		});
	}
}
