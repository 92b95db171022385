package useful;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import main.ChronoWindow;

/**
 * Title of a tab with a small button that closes the tab and its chronogram
 */
public class ButtonTabComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param index
	 * 		Index of the tab when it is titled. Tabs shift when an earlier one closes, so the
	 * 		button looks for its tab's current index when it is pressed.
	 */
	public ButtonTabComponent(String title, int index) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.setOpaque(false);

		JLabel label = new JLabel(title);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		this.add(label);

		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 2, 0, 2));
		// The window listens for the Delete key itself, so the button never takes the focus
		close.setFocusable(false);
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int i = ChronoWindow.tabs.indexOfTabComponent(ButtonTabComponent.this);
				if (i != -1) {
					ChronoWindow.chrono.remove(i);
					ChronoWindow.tabs.remove(i);
				}
			}
		});
		this.add(close);
	}
}
