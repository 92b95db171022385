package main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import signals.Clock;
import signals.Signals;

/**
 * Dialog for editing the properties of a signal
 */

public class DialogBox extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	private JLabel clockLabel;
	private JTextField nameField;
	private JTextField ratioField;
	private JTextField waveField;
	private JComboBox clockBox;
	private JComboBox clockForRatioBox;
	private JCheckBox displayRisingEdgesBox;
	private JCheckBox beginOnRisingEdgeBox;
	private JCheckBox setUpBox;
	private JCheckBox clkToQdelayBox;
	private JCheckBox clockDependencyBox;
	private JPanel content;
	private JPanel nameContent;
	private JPanel clockContent;
	private JPanel ratioContent;
	private JPanel sliderContent;
	private JPanel waveContent;
	public boolean valid = false;
	public boolean displayRisingEdges;
	public boolean beginOnRisingEdge;
	public String name;
	public int clockDomain = -1;
	public float ratio;
	public boolean clkDependency;
	public int freq = -1;
	public boolean setUp = false;
	public boolean clkToQdelay = false; // Set when the "Left shift" option is checked
	public int[] waveSet;
	private boolean onlyName = false;
	
	private boolean clock = false; // Tells whether signal is of type clock
	private boolean dependsOnClk = false; // Tells whether ratio frequency with another clock signal is needed
	
	/**
	 * I use the arrays below to make sure that the clock signal and his dependency (if needed) correspond with each other even if name are modified
	 */
	private int[] clockDomainId = new int[50]; // Contains IDs of second signals in chrono table
	private int[] clockDomainForRatioId = new int[50]; // Contain IDs for ratio signals if some

	
	/**
	 * Edit the properties of a signal
	 */
	public DialogBox(JFrame parent, String title, Signals s) {
		// Modal dialog: showDialog() blocks until OK or Cancel hides it. After that, the caller
		// reads the public fields.
		super(parent, title, true);
		
		this.setSize(230, 300);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        this.initComponent(s);
	}
	
	/**
	 * Only names are changeable
	 */
	public DialogBox(JFrame parent, String title) {
		super(parent, title, true);
		
		this.onlyName = true;
		
		this.setSize(250, 200);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // Placeholder signal, so initComponent has something to read. With onlyName set, only the
        // name panel stays visible.
        this.initComponent(new Clock("", 20));
	}
	
	/**
	 * Edit the wave values of a signal
	 */
	public DialogBox(JFrame parent, String title, Signals s, boolean values) {
		super(parent, title, true);
		
		this.setSize(400, 150);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Only the first 500 typed digits are kept. The OK handler always writes every slot, so
		// the caller gets exactly 500 values.
		this.waveSet = new int[500]; // holds at most 500 values
		
        this.displayValueField(s);
    }
	
	public void showDialog() {
	     // Fonction pour faire apparaitre
	     this.setVisible(true);
	}
	
	
	private void initComponent(Signals s) {
		this.content = new JPanel();
		this.nameContent = new JPanel();
		this.clockContent = new JPanel();
		this.ratioContent = new JPanel();
		this.sliderContent = new JPanel();

		// Check if it's a clock signal
		this.clock = s.clock;
		
		// Check if it's signal which depend on a clock signal
		this.dependsOnClk = s.dependsOnClk;
        
		// Name field
        this.nameField = new JTextField(s.name);
        this.nameField.setPreferredSize(new Dimension(100, 25));
		this.nameContent.setBorder(BorderFactory.createTitledBorder("Set name"));
        this.nameContent.add(this.nameField);
        
        // Check if rising edges are displayed
        this.displayRisingEdgesBox = new JCheckBox("Display Rising Edges");
        this.displayRisingEdgesBox.setSelected(s.displayRisingEdges);
        this.displayRisingEdges = s.displayRisingEdges;
        this.displayRisingEdgesBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				displayRisingEdges = displayRisingEdgesBox.isSelected();
			}
		});

        // Check if we begin on rising edge
        this.beginOnRisingEdgeBox = new JCheckBox("Begin on Rising Edge");
        // Reads wave[0], so the signal's wave must have at least one element.
        this.beginOnRisingEdgeBox.setSelected(s.wave[0] == 1);
        this.beginOnRisingEdge = (s.wave[0] == 1);
        this.beginOnRisingEdgeBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				beginOnRisingEdge = beginOnRisingEdgeBox.isSelected();
			}
		});
        
        // Slider to change frequency
        JSlider slide = new JSlider();
        slide.setMaximum(105);
        slide.setMinimum(5);
        slide.setValue(s.widthUnit);
		// Seeded with the current width, so OK returns the old period if the slider is never
		// moved.
		freq = s.widthUnit;
		slide.setPaintTicks(true);
		slide.setPaintLabels(true);
		slide.setMinorTickSpacing(10);
		slide.setMajorTickSpacing(20);
		slide.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				freq = ((JSlider) ce.getSource()).getValue();
				sliderContent.setBorder(BorderFactory.createTitledBorder("Period: " + freq));
			}
		});
		this.sliderContent.setBorder(BorderFactory.createTitledBorder("Period: " + s.widthUnit));
		this.sliderContent.add(slide);
        
        // Check if it's a dependant of a clock signal
        this.clockDependencyBox = new JCheckBox("Create clock dependency");
        this.clockDependencyBox.setSelected(s.dependsOnClk);
        this.clockDependencyBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// A dependent clock takes its period from the ratio panel, not from the slider, so
				// only one of the two is shown.
				sliderContent.setVisible(!clockDependencyBox.isSelected());
				ratioContent.setVisible(clockDependencyBox.isSelected());
			}
		});
        
        int selectedIndex = 0;
        int selectedIndexForRatio = 0;
		int temp = 0;
		int tempForRatio =0;
		boolean clkDomainEmpty = true;
		boolean clkDomainForRatioEmpty = true;
        this.clockBox = new JComboBox();
        this.clockForRatioBox = new JComboBox();
        for(int i = 0; i < ChronoWindow.chrono.get(ChronoWindow.active).signals.size(); i++) {
        	if(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).clock) {
        		this.clockBox.addItem(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).name);
        		clockDomainId[temp] = ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).id;
        		// If no listed clock matches s.clockDomainId, the selection stays at index 0.
        		if(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).id == s.clockDomainId) {
        			selectedIndex = temp;
        		}
        		temp++;
        		clkDomainEmpty = false;

        		// Reference clocks for a ratio exclude the edited signal and any clock that itself
        		// depends on another clock.
        		if(!(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).id == s.id) && !ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).dependsOnClk) {
        			this.clockForRatioBox.addItem(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).name);
            		clockDomainForRatioId[tempForRatio] = ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).id;
            		clkDomainForRatioEmpty = false;
            		if(ChronoWindow.chrono.get(ChronoWindow.active).signals.get(i).id == s.clockDomainId) {
            			selectedIndexForRatio = tempForRatio;
            		}
            		tempForRatio++;
        		}
        		
        	}
        }
        
        // No clock => we create one dummy entry
        if(clkDomainEmpty) {
        	this.clockBox.addItem(null);
        } else { // If not select by default the clock signal which was selected
        	this.clockBox.setSelectedIndex(selectedIndex);
        }
        
        if(clkDomainForRatioEmpty) {
        	this.clockForRatioBox.addItem(null);
        } else {
        	this.clockForRatioBox.setSelectedIndex(selectedIndexForRatio);
        }
        
        this.clockLabel = new JLabel("Select clock :");
        this.clockContent.setBorder(BorderFactory.createTitledBorder("Clock Domain"));
        this.clockContent.add(this.clockLabel);
        this.clockContent.add(this.clockBox);
        
        this.ratioField = new JTextField(Float.toString(s.ratio));
        this.ratioField.setPreferredSize(new Dimension(100, 25));
        this.ratioContent.setBorder(BorderFactory.createTitledBorder("Clock Domain Ratio"));
        this.ratioContent.add(this.clockForRatioBox);
        this.ratioContent.add(this.ratioField);
        
        // Check if we add set up time
        this.setUpBox = new JCheckBox("Add setup time");
        // The checkbox state comes from whether a setup time is already set. No time value is
        // edited here.
        if(s.setUpTime > 0) {
        	this.setUpBox.setSelected(true);
        	this.setUp = true;
        }
        this.setUpBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				setUp = setUpBox.isSelected();
			}
		});

        // Check if we have to shift this signal
        this.clkToQdelayBox = new JCheckBox("Left shift");
        this.clkToQdelayBox.setSelected(s.clkToQdelay);
        this.clkToQdelay = s.clkToQdelay;
        this.clkToQdelayBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				clkToQdelay = clkToQdelayBox.isSelected();
			}
		});
        
        JPanel control = new JPanel();
        
        JButton okButton = new JButton("Valid");
        this.getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				name = nameField.getText();
				
				// We check if it's a clock or if we apply update on a clock for a dependant signal
				if(clock) {
					// Here we deal with a signal which is a clock signal
					if(clockDependencyBox.isSelected()) {
						// The chosen item index is turned back into a signal ID through the
						// parallel array.
						clockDomain = clockDomainForRatioId[clockForRatioBox.getSelectedIndex()];
						try {
							ratio = Float.parseFloat(ratioField.getText());
						} catch (NumberFormatException e) {
							JOptionPane.showMessageDialog(null, "Ratio error", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						clkDependency = true;
					} else {
						clkDependency = false;
					}
				} else if(dependsOnClk) {
					// Here we need to take the index of ID's in order to get the true clock ID to make sure which is the right clock signal to fetch
					clockDomain = clockDomainId[clockBox.getSelectedIndex()];
				}
				// clockDomain and ratio are only assigned in the branches above. In all other
				// cases clockDomain keeps its initial -1.
				valid = true;
				setVisible(false);
			}
		});
        JButton cancelBouton = new JButton("Cancel");
        cancelBouton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The checkbox listeners have already updated the public fields while the dialog
				// was open. Callers must check valid before using any of them.
				valid = false;
				setVisible(false);
			}
		});

		// Display elements if activated
        this.content.add(this.nameContent);
        this.content.add(this.displayRisingEdgesBox);
        this.content.add(this.beginOnRisingEdgeBox);
        this.content.add(this.clockContent);
        this.content.add(this.clockDependencyBox);
        this.content.add(this.sliderContent);
        this.content.add(this.ratioContent);
        this.content.add(this.setUpBox);
        this.content.add(this.clkToQdelayBox);
        control.add(okButton);
        control.add(cancelBouton);
        
        this.getContentPane().add(this.content, BorderLayout.CENTER);
        this.getContentPane().add(control, BorderLayout.SOUTH);
    
        // handle visibility properly
        this.nameContent.setVisible(true);
        // Clock options are shown only for clock signals whose id is not -1, and never in
        // name-only mode.
        this.displayRisingEdgesBox.setVisible(s.clock && !onlyName && s.id != -1);
        this.beginOnRisingEdgeBox.setVisible(s.clock && !onlyName && s.id != -1);
        this.clockContent.setVisible(!s.clock && s.dependsOnClk && !onlyName);
        this.clockDependencyBox.setVisible(s.clock && !onlyName && s.id != -1);
        // Disabled when no other independent clock exists to serve as a ratio reference.
        this.clockDependencyBox.setEnabled(!clkDomainForRatioEmpty && s.id != -1);
        this.sliderContent.setVisible(!s.dependsOnClk && !onlyName);
        // The ratio panel starts visible only for a clock that already depends on another clock,
        // and only when at least one clock is listed.
        this.ratioContent.setVisible(s.clock && s.dependsOnClk && !clkDomainEmpty && !onlyName);
        // Bus signals never offer the setup-time option.
        this.setUpBox.setVisible(!s.clock && s.id != -1 && !onlyName && !s.bus);
        this.clkToQdelayBox.setVisible(!s.clock && s.id != -1 && !onlyName);
	}
	
	/**
	 * Wave value for a single signal
	 */
	public void displayValueField(Signals s) {
		this.content = new JPanel();
		this.waveContent = new JPanel();
		
		String wave = "";
		int tmp = s.wave[0];
		int index = 0;
		// Finds the index where the last run of equal values begins. Only the values before it are
		// shown, e.g. wave {0,1,1,0,0,0} gives index 3 and the text "011". A constant wave gives
		// index 0 and an empty field.
		for(int i = 0; i < s.wave.length; i++) {
			if(s.wave[i] != tmp) {
				tmp = s.wave[i];
				index = i;
			}
		}
		for(int i = 0; i < index; i++) {
			wave += s.wave[i];
		}
		
        this.waveField = new JTextField(wave);
        this.waveField.setPreferredSize(new Dimension(300, 25));
		this.waveContent.setBorder(BorderFactory.createTitledBorder("Wave values"));
        this.waveContent.add(this.waveField);

        JPanel control = new JPanel();
        JButton okButton = new JButton("Valid");
        this.getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String tmp = waveField.getText();
				tmp = tmp.replaceAll(" ", "");
				// The rest is filled with the opposite of the last value typed, so an empty field keeps a constant wave
				int toFill = s.wave[0] == 0 ? 1 : 0;
				for(int i = 0; i < waveSet.length; i++) {
					if(i < tmp.length()) {
						try {
							waveSet[i] = Integer.parseInt(String.valueOf(tmp.charAt(i)));
						} catch (NumberFormatException e) {
							JOptionPane.showMessageDialog(null, "Wave values error", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						toFill = waveSet[i];
					} else { // Fill the rest
						if(toFill == 0) {
							waveSet[i] = 1;
						}
						if(toFill == 1) {
							waveSet[i] = 0;
						}
					}
				}
				valid = true;
				setVisible(false);
			}
		});
        JButton cancelBouton = new JButton("Cancel");
        cancelBouton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				valid = false;
				setVisible(false);
			}
		});

        this.content.add(this.waveContent);
        control.add(okButton);
        control.add(cancelBouton);
	        
        this.getContentPane().add(this.content, BorderLayout.CENTER);
        this.getContentPane().add(control, BorderLayout.SOUTH);
	}
}
