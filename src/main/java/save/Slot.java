/*
 * Stores the active chronogram in a file with Java object serialization and reads a file back into
 * the active chronogram. save writes the signals, time lapses, assertion positions and texts, then
 * the background-lines and antialiasing flags; load reads them in that same order. An I/O or class
 * error shows an error dialog instead of propagating.
 */
package save;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import main.ChronoPanel;
import main.ChronoWindow;
import signals.Signals;

/**
 * Save file of a chronogram: its signals, time lapses, assertions and display settings
 */
public class Slot {

	/**
	 * Write the active chronogram in a file
	 */
	public static void save(File file) {
		ChronoPanel chrono = ChronoWindow.chrono.get(ChronoWindow.active);
		// The order of these writes is the file format: load must read the same six items in the
		// same order.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(chrono.signals);
			out.writeObject(chrono.timeLapses);
			out.writeObject(chrono.assertionsX);
			out.writeObject(chrono.assertionsText);
			out.writeBoolean(chrono.displayBackLines);
			out.writeBoolean(chrono.antialiasing);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Can not write " + file.getName(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Read a file in the active chronogram
	 */
	@SuppressWarnings("unchecked")
	public static void load(File file) {
		ChronoPanel chrono = ChronoWindow.chrono.get(ChronoWindow.active);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			chrono.signals = (ArrayList<Signals>) in.readObject();
			chrono.timeLapses = (ArrayList<Integer>) in.readObject();
			// The count is not written to the file, so it is rebuilt from the loaded list.
			chrono.nbrTimeLapse = chrono.timeLapses.size();
			chrono.assertionsX = (ArrayList<Integer>) in.readObject();
			chrono.assertionsText = (ArrayList<String>) in.readObject();
			chrono.displayBackLines = in.readBoolean();
			chrono.antialiasing = in.readBoolean();
		} catch (IOException | ClassNotFoundException e) {
			// Fields assigned before the failing read keep their new values.
			JOptionPane.showMessageDialog(null, "Can not read " + file.getName(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		chrono.repaint();
	}
}
