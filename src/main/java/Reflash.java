import java.awt.Color;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;

public class Reflash extends JFrame {

	private ReflashComm comm;
	private WindowHandler lwHandler = null;
	private static Logger logger = null;

	private final int ADDR_LEN = 4;		// length of address field in bytes
	private final int CKSUM_LEN = 1;	// length of checksum field in bytes
	private final int PACKET_SIZE_MAX = 4096;
	private final int PACKET_SIZE_WIFI_MAX = 128;
	private final int RF_RX_PACKET_SIZE = 9;

	private RfList PacketList = null; // Captures the entire reflash file
	String Filename;
	private Thread rfThread = null;
	private int progress;
	private long srecChecksum;
	private boolean srecChecksumValid = false;
	private File lastDir;
	private GuiCallback guiCallback;

	// This object will be called by the reflash code module.
	public class GuiCallback implements GuiEvent {
		@Override
		public void event(GuiEventType event, String source, boolean set) {
			// The selected file is re-read on wifi detection so that its packets are rebuilt with
			// the wifi packet size limit. If no file is selected, nothing happens.
			if (event == GuiEventType.GUI_EVENT_DETECT) {
				// We are connected wifi, so go ahead and read current connections info.
				logger.log(Level.INFO,"Wifi device connected.\r\n");
				File file = fileOpenChooser.getSelectedFile();
				if (file != null) {
					reflashRead(file.getAbsolutePath());
				}
			}
		}
	}

	// This class allows brief logging output (just the message itself).
	public class BriefFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			// No newline is appended, so each message must carry its own \r\n.
			return record.getMessage();
        }
    }

	// Sets up the JDK logging for use with the Log Window.
	private void LoggerInit() {
		lwHandler = new WindowHandler();
		// The root logger is used so that output from every logger reaches the text area,
		// including the SEVERE messages logged under the class name.
		logger = Logger.getLogger("");
		lwHandler.setFormatter(new BriefFormatter());
		logger.addHandler(lwHandler);
		logger.setLevel(Level.ALL);
	}

	@SuppressWarnings("LeakingThisInConstructor")
	public Reflash() {
		super("Cognisys Reflash v1.5.3");

		initComponents();
		LoggerInit();
		guiCallback = new GuiCallback();
		comm = new ReflashComm(guiCallback);

		String osName = System.getProperty("os.name");
		ColorUIResource c = new ColorUIResource(Color.green.darker().darker());
	    UIManager.put("nimbusOrange", c);
        String basepath = "";
        CodeSource codeSource = Reflash.class.getProtectionDomain().getCodeSource();
        try {
			// basepath is only kept on macOS, where icons are resolved next to the jar. Elsewhere
			// they are resolved relative to the working directory.
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
				basepath = jarFile.getParentFile().getPath();
		} catch (URISyntaxException ex) {
			Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
		}
        
    	if (osName.toLowerCase().contains("mac")){
            basepath = basepath + File.separator;
        } else {
            basepath = "";
        }
        
        File imgs = new File(basepath+"icons"+"/icons.png");
		File imgm = new File(basepath+"icons"+"/iconm.png");
		File imgl = new File(basepath+"icons"+"/iconl.png");
		ArrayList<Image> icons = new ArrayList<>();
		try {
			icons.add(ImageIO.read(imgs));
			icons.add(ImageIO.read(imgm));
			icons.add(ImageIO.read(imgl));
			setIconImages(icons);
		} catch (IOException ex) {
			logger.log(Level.INFO,"Failed to read icons");
		}

		String[] ports = comm.GetPorts();
		if (ports != null && ports.length > 0) {
			DefaultComboBoxModel model = new DefaultComboBoxModel(ports);
			serialPorts.setModel(model);
		}

		serialPorts.setEnabled(false);	// Default is automatic comm port selection.

		// Get saved settings from properties file
		String configPath = System.getProperty("user.home") + File.separator + ".Cognisys" + File.separator + "Reflash" + File.separator;
		String configFile = configPath + "ReflashApp.txt";
		Properties config = new Properties();
		try (FileInputStream configIn = new FileInputStream(configFile)) {
			// A missing config file is expected on the first run. lastDir then defaults to the
			// user's home directory.
			config.load(configIn);
		} catch (FileNotFoundException ex) {
			// will create directory on exit if needed
		} catch (IOException ex) {
			logger.log(Level.INFO,"I/O exception opening config file: " + configFile);
		}
		lastDir = new File(config.getProperty("lastDir", System.getProperty("user.home")));

		// Set up shutdown to gracefully close the serial port even if we get CTRL+C
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The hook gives a running reflash thread up to 1 s to stop before the port and the
		// network are closed. It also runs after System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				if (rfThread != null && rfThread.isAlive()) {
					rfThread.interrupt();
					try {
						rfThread.join(1000);
					} catch (InterruptedException ex) {	}
				}
				comm.close();
				comm.end();
			}
		}));
    }

	private void initComponents() {

        fileOpenChooser = new javax.swing.JFileChooser();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        reflashTab = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        textWindow = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();
        filenameLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        reflashButton = new javax.swing.JButton();
        openFileButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();
        readInfoButton = new javax.swing.JButton();
        optionsTab = new javax.swing.JPanel();
        labelPort = new javax.swing.JLabel();
        serialPorts = new javax.swing.JComboBox();
        labelAutoConnect = new javax.swing.JLabel();
        autoConnect = new javax.swing.JCheckBox();

        fileOpenChooser.setFileFilter(new CustomFileFilter());

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        textWindow.setEditable(false);
        textWindow.setBackground(new java.awt.Color(230, 230, 255));
        textWindow.setColumns(20);
        textWindow.setRows(5);
        jScrollPane1.setViewportView(textWindow);

        jLabel2.setText("Filename:");

        filenameLabel.setText("<select desired file>");

        jLabel1.setText("Progress:");

        reflashButton.setText("Reflash");
        reflashButton.setEnabled(false);
        reflashButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reflashButtonActionPerformed(evt);
            }
        });

        openFileButton.setText("Open File");
        openFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openFileButtonActionPerformed(evt);
            }
        });

        exitButton.setText("Exit");
        exitButton.setMaximumSize(new java.awt.Dimension(87, 25));
        exitButton.setMinimumSize(new java.awt.Dimension(87, 25));
        exitButton.setPreferredSize(new java.awt.Dimension(87, 25));
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        readInfoButton.setText("Read Info");
        readInfoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                readInfoButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout reflashTabLayout = new javax.swing.GroupLayout(reflashTab);
        reflashTab.setLayout(reflashTabLayout);
        reflashTabLayout.setHorizontalGroup(
            reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, reflashTabLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addGroup(javax.swing.GroupLayout.Alignment.LEADING, reflashTabLayout.createSequentialGroup()
                            .addComponent(openFileButton)
                            .addGap(18, 18, 18)
                            .addComponent(reflashButton)
                            .addGap(18, 18, 18)
                            .addComponent(readInfoButton)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jScrollPane1)
                        .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 455, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(filenameLabel))
                .addContainerGap())
        );
        reflashTabLayout.setVerticalGroup(
            reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, reflashTabLayout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 314, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addGap(4, 4, 4)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filenameLabel)
                .addGap(18, 18, 18)
                .addGroup(reflashTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(readInfoButton)
                    .addComponent(openFileButton)
                    .addComponent(reflashButton)
                    .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        jTabbedPane1.addTab("Reflash", reflashTab);

        labelPort.setText("Port:");
        labelPort.setToolTipText("This is the comm-port for StopShot.  If auto-connect is checked, this is the current comm port connected.");

        serialPorts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serialPortsActionPerformed(evt);
            }
        });

        labelAutoConnect.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        labelAutoConnect.setText("Auto-Connect:");
        labelAutoConnect.setPreferredSize(new java.awt.Dimension(80, 20));

        autoConnect.setSelected(true);
        autoConnect.setMargin(new java.awt.Insets(5, 2, 2, 2));
        autoConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoConnectActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout optionsTabLayout = new javax.swing.GroupLayout(optionsTab);
        optionsTab.setLayout(optionsTabLayout);
        optionsTabLayout.setHorizontalGroup(
            optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(labelPort)
                    .addComponent(labelAutoConnect, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(autoConnect)
                    .addComponent(serialPorts, javax.swing.GroupLayout.PREFERRED_SIZE, 176, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(191, Short.MAX_VALUE))
        );
        optionsTabLayout.setVerticalGroup(
            optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsTabLayout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serialPorts, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelPort))
                .addGap(7, 7, 7)
                .addGroup(optionsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(autoConnect)
                    .addComponent(labelAutoConnect, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(393, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Options", optionsTab);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

	private void openFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openFileButtonActionPerformed
        fileOpenChooser.setCurrentDirectory(lastDir);
        int returnVal = fileOpenChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileOpenChooser.getSelectedFile();
			lastDir = file.getParentFile();
            reflashRead(file.getAbsolutePath());
        }
    }//GEN-LAST:event_openFileButtonActionPerformed

	private void reflashButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reflashButtonActionPerformed

		textWindow.setText("");	// clear the text area
		reflashButton.setEnabled(false);	// a second click before the thread starts is ignored

		// Reflashing runs off the event thread so the window keeps repainting. Button state
		// changes are posted back with invokeLater.
		rfThread = new Thread(new reflashThread());
		try {
			rfThread.setPriority(Thread.NORM_PRIORITY+2);
		} catch (SecurityException ex) {
			textWindow.setText("Could not increase priority.");
		}
		rfThread.start();
	}

	private class reflashThread implements Runnable {
		@Override
		public void run() {
			// Disabling the buttons stops a second reflash, a Read Info or a file reload while
			// packets are being written.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reflashButton.setEnabled(false);
					readInfoButton.setEnabled(false);
					openFileButton.setEnabled(false);
				}
			});

			ReflashProcess(true, true);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reflashButton.setEnabled(true);
					readInfoButton.setEnabled(true);
					openFileButton.setEnabled(true);
				}
			});
		}
	}

	private void readInfoButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_readInfoButtonActionPerformed

		String info;
		textWindow.setText("");	// clear the text area
		boolean openSuccess = false;

		// In manual mode, an empty port list leaves openSuccess false and only logs a message.
		if(autoConnect.isSelected()) {
			if(comm.openAuto())
				openSuccess = true;
		}
		else
			if (serialPorts.getItemCount() > 0) {
				if(comm.open(serialPorts.getSelectedItem().toString()))
					openSuccess = true;
			}
			else logger.log(Level.INFO, "No comm ports detected\r\n");

		if(openSuccess) {
			String p = "Opened port " + comm.devName + "\r\n";
			logger.log(Level.INFO,p);
			if (comm.ReadInfo()) {
				info = "Read Info successful.\r\n";
				// Print bootloader version, hardware ID, versions, etc:
				info += String.format("Bootloader ID: 0x%02X\r\nHardware ID: 0x%02X ", (byte) comm.blPartNumber, comm.hwID);
				switch(comm.hwID) {
				case 1:
				case 2:
					info += "(StopShot)\r\n";
					break;
				case 3:
					info += " High-speed Flash)\r\n";
					break;
				case 4:
					info += "(StackShot 1-wire)\r\n";
					break;
				case 5:
					info += "(StackShot USB)\r\n";
					break;
				case 6:
					info += "(StackShot 1-wire Vmon)\r\n";
					break;
				case 10:
					info += "(StackShot 3X)\r\n";
					break;
				case 11:
					info += "(StopShot Studio)\r\n";
					break;
				case 16:
					info += "(StackShot Remote)\r\n";
					break;
				case 17:
					info += "(Sabre)\r\n";
					break;
				default:
					info += "(unknown)\r\n";
					break;
				}
				info += String.format("User Code ID: 0x%02X ", comm.userHwID);
				switch(comm.userHwID) {
				case 1:
				case 2:
					info += "(StopShot)\r\n";
					break;
				case 3:
					info += "High-speed Flash)\r\n";
					break;
				case 4:
					info += "(StackShot 1-wire)\r\n";
					break;
				case 5:
					info += "(StackShot USB)\r\n";
					break;
				case 6:
					info += "(StackShot 1-wire Vmon)\r\n";
					break;
				case 10:
					info += "(StackShot 3X)\r\n";
					break;
				case 11:
					info += "(StopShot Studio)\r\n";
					break;
				case 16:
					info += "StackShot Remote\r\n";
					break;
				case 17:
					info += "Sabre\r\n";
					break;
				default:
					info += "(unknown)\r\n";
					break;
			   }
			   // 0xFFFF in the low 16 bits means no version. Otherwise the value is shown as
			   // major.minor.patch from the high byte and two nibbles; for example, 0x0153 shows
			   // as 1.5.3.
			   if((comm.swVersion & 0xFFFF) == 0xFFFF)
					info += "SW Version: <not reported>\r\n";
		   		else
		   			info += String.format("SW Version: %d.%d.%d\r\n",
		   			comm.swVersion >> 8, (comm.swVersion >> 4) & 0x0F, comm.swVersion & 0x0F);

				info += String.format("Checksum: 0x%08X\r\n", comm.checksum);

                logger.log(Level.INFO,info);
			} else {
				logger.log(Level.INFO,"Failed to read information.\r\n");

			}
		}
		else {
			logger.log(Level.INFO, "Could not open a comm port or target not bootstrapped\r\n");
		}
		// The port is closed even when opening or reading failed.
		comm.close();
    }//GEN-LAST:event_readInfoButtonActionPerformed

	private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
		// The order matters here. The reflash thread is stopped, or given up to 1 s, before the
		// port is closed beneath it, and the settings are saved last.
		if (rfThread != null) {
			rfThread.interrupt();
			try {
				rfThread.join(1000);
			} catch (InterruptedException ex) { }
		}
		logger.log(Level.INFO,"Closing comm ports");
		comm.close();
		logger.log(Level.INFO,"Closing network");
		comm.end();

		// Save app settings to properties file
		Properties config = new Properties();
		String configPath = System.getProperty("user.home") + File.separator + ".Cognisys" + File.separator + "Reflash" + File.separator;
		String configFile = configPath + "ReflashApp.txt";
		FileOutputStream out = null;
		// A failure to create the directory is only logged. The FileOutputStream below then fails,
		// and no settings are saved.
		if (Files.notExists(Paths.get(configPath))) {
			try {
				Files.createDirectories(Paths.get(configPath));
			} catch (IOException ex) {
				logger.log(Level.INFO,"Could not create app data directory: " + configPath);
			}
		}
		try {
			out = new FileOutputStream(configFile);
		} catch (FileNotFoundException ex) {
			logger.log(Level.INFO,"Could not find config file for write: " + configFile);
		}
		if (out != null) {
			config.setProperty("lastDir", lastDir.getAbsolutePath());
			try {
				config.store(out, "Reflash App last settings");
			} catch (FileNotFoundException ex) {
				logger.log(Level.INFO,"Could not find config file for write: " + configFile);
			} catch (IOException ex) {
				logger.log(Level.INFO,"I/O exception for config file for write: " + configFile);
		}
			try {
				out.close();
			} catch (FileNotFoundException ex) {
				logger.log(Level.INFO,"Could not find config file for write/close: " + configFile);
			} catch (IOException ex) {
				logger.log(Level.INFO,"I/O exception for config file for write/close: " + configFile);
			}
		}
		logger.log(Level.INFO,"Exiting.");
		System.exit(0);

    }//GEN-LAST:event_exitButtonActionPerformed

	private void serialPortsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_serialPortsActionPerformed
    }//GEN-LAST:event_serialPortsActionPerformed

	private void autoConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autoConnectActionPerformed
        // The port list is only selectable when auto-connect is off.
        if (autoConnect.isSelected()) {
			serialPorts.setEnabled(false);
		}
		else {
			serialPorts.setEnabled(true);
		}
    }//GEN-LAST:event_autoConnectActionPerformed

	// Returns the index of 'key' starting at data[start]
	public int find(byte[] data, byte key, int start) {
		// Returns -1 when key is absent or when start is at or past the end.
		for (int i = start; i < data.length; i++)
			 if (data[i] == key)
				return i;
		return -1;
	}

	// This function converts two ASCII srec characters to one byte of hex data.
	private int AsciiToHex(byte[] data, int offset) {
		// Works in place. The two characters at data[offset] and data[offset+1] are overwritten
		// with their nibble values, so decoding the same offset twice gives a different result.
		// Expects uppercase hex digits; for example, "3F" returns 0x3F.
		int hexData;

		// First nibble:
		if (data[offset] >= 'A') {
			// Letters sit 7 codes above '9'+1, so 'A' (0x41) - 7 - '0' = 10.
			data[offset] -= 7;
		}
		data[offset] -= '0';
		// The (byte) cast can make the value negative (0xF0 becomes -16). The & 0xF0 below drops
		// the sign-extended bits.
		hexData = (byte) (data[offset] << 4);

		// Second nibble:
		if (data[offset+1] >= 'A') {
			data[offset+1] -= 7;
		}
		data[offset+1] -= '0';
		hexData = (hexData & 0xF0 | data[offset+1]);

		hexData = hexData & 0xFF; // Just a sanity check - value should not have changed.

		return hexData;
	}

	// This method loads the reflash file into memory and builds it into packet structures to be
	// subsequently downloaded to the bootloader.
	// TODO add support for s9 end-of-file (we currently end on s7 only)
	private boolean reflashRead(String filename) {
		byte[] bufferIn, bufferOut;
		int linePtrIndex, ptrIndex, ptrOutIndex, address = 0, length = 0, packetLen, prevLength = 0, prevAddress = 0xFFFF, i, outLen, outIndex,
			maxPacketLength;
		int lenDiv = 1;		 // addresses are 1 to 1 bytes by default
		int bufferLen = 0;
		FileInputStream fsIn;
		boolean firstRun = true, success = false, init = true, s7Read = false;

		// Open the input file and count how many characters (bytes) there are:
		try {
			File file = new File(filename);
			bufferLen = (int) file.length();
			// One spare zeroed slot past the file data. It lets the CR/LF skip below read
			// bufferIn[bufferLen] when the file ends in a bare CR, and it makes bufferIn.length -
			// 1 equal to the data length.
			bufferIn = new byte[bufferLen + 1];
			bufferOut = new byte[bufferLen + 1];
			fsIn = new FileInputStream(filename);
			try {
				fsIn.read(bufferIn, 0, bufferLen); //watch out for offsets
			} finally {
				fsIn.close();
			}
		} catch (FileNotFoundException e) {
			logger.log(Level.INFO,"File not found\r\n");
			return false;
		} catch (IOException e) {
			logger.log(Level.INFO,"An I/O error occurred when opening the file\r\n");
			return false;
		}

		// check if this is a cog file and xor all the data to remove simple encryption;
		if (filename.contains(".cog") || filename.contains(".COG")) {
			for (i = 0; i < bufferLen; i++) {
				// Undoes the .cog encoding: each byte is inverted, then its index (mod 256) is
				// subtracted. For example, byte 0x30 at index 2 becomes 0xCF - 2 = 0xCD. This must
				// run before any parsing, because the record scanner looks for plain ASCII CR/LF
				// and record letters.
				bufferIn[i] = (byte) ((byte)((bufferIn[i] ^ 0xFF) & 0xFF) - (byte)(i & 0xFF));
			}
		}

		progressBar.setValue(0);
		packetLen = 0;
		PacketList = new RfList();
		ptrIndex = ptrOutIndex = outLen = outIndex = 0;
		lenDiv = 1;  // addresses are 1 to 1 bytes by default
		prevAddress = 0xFFFF; // init previous length (default to force packet creation)
		prevLength = 0;
		firstRun = true; // Detect when we load the first data into packetList
		init = true;
		s7Read = false;
		srecChecksumValid = false;

		while (ptrIndex < bufferLen) {	// Main loop until end of data is reached.
			// Each pass jumps to the next CR. The line parsed is the one that starts just after
			// it.
			ptrIndex = find(bufferIn, (byte)0x0D, ptrIndex);
			if (ptrIndex == -1) // put this here just in case the file doesn't end with \r\n
				break;

			// The first line has no preceding CR, so it is parsed from offset 0 rather than from
			// the first CR found.
			if (init) {
				ptrIndex = 0;
				init = false;
			}
			else {
				ptrIndex++; // jump over the carriage return
			}

			if (bufferIn[ptrIndex] == 0x0A)	// if last character found was linefeed, jump over it again
				ptrIndex++;

			linePtrIndex = ptrIndex; // make a pointer we can move around

			// Reaching the end of the data without an end record still counts as a successful
			// read.
			if (ptrIndex >= bufferIn.length - 1) {	// if no '.s7' at end, should we flag it as an error?
				success = true;			// It's not an error if we don't get to the end of the file
				break;
			}

			String recType = new String(bufferIn, linePtrIndex, 2),
					recTypeShort = new String(bufferIn, linePtrIndex, 1);

			// Check for the checksum record (SC followed by 8 hex characters of checksum).
			if (recType.compareTo("SC") == 0) {
				// The 8 hex characters are folded into a 32-bit int, and the int is then widened.
				// A top byte of 0x80 or more therefore gives a negative value, which matches the
				// int the target reports in ReflashProcess.
				linePtrIndex += 2;	// Skip over SC
				srecChecksum = AsciiToHex(bufferIn, linePtrIndex) << 24;
				srecChecksum |= AsciiToHex(bufferIn, linePtrIndex+2) << 16;
				srecChecksum |= AsciiToHex(bufferIn, linePtrIndex+4) << 8;
				srecChecksum |= AsciiToHex(bufferIn, linePtrIndex+6);
				srecChecksumValid = true;
				continue;
			}

			// Header record: lengths count 2 bytes per address from here on.
			else if (recType.compareTo("S0") == 0) {
				// After an S0 header, record lengths are halved when advancing the address. A
				// 16-byte record then covers 8 addresses.
				lenDiv = 2;
				continue;
			}

			// This is the last line:
			else if (recType.compareTo("S7") == 0) {
				// Flushes the packet being built. The s7Read flag stops it from being added a
				// second time after the loop.
				PacketList.Add(bufferOut, packetLen);
				s7Read = true;
				// Note that we have found the end of file, so set success = true so the translation doesn't report no data,
				// and break out of the loop.
				success = true;
				break;
			}

			// This is an S3 record, we need to stuff the data into the packet buffer:
			else if (recType.compareTo("S3") == 0) {
				// Packet size depends on the link type. This is why GuiCallback re-reads the file
				// when a wifi device appears, so that packets are rebuilt with the 128-byte limit.
				if (comm.getWifiConnected())
					maxPacketLength = PACKET_SIZE_WIFI_MAX;
				else
					maxPacketLength = PACKET_SIZE_MAX;
				
				linePtrIndex += 2;

				// The S3 byte count covers address, data and checksum.
				length = AsciiToHex(bufferIn, linePtrIndex);
				linePtrIndex += 2;

				address = (AsciiToHex(bufferIn, linePtrIndex) << 24) | (AsciiToHex(bufferIn, linePtrIndex + 2) << 16) |
				  (AsciiToHex(bufferIn, linePtrIndex + 4) << 8) | AsciiToHex(bufferIn, linePtrIndex + 6);
				linePtrIndex += 8; // skip over the address

				// Detect a new packet here:
				if (((prevAddress + prevLength / lenDiv) != address)) {
					if (!firstRun)
						PacketList.Add(bufferOut, packetLen); // add this buffer prior to starting the next
					firstRun = false;

					packetLen = 0;		// reset packet length
					// Header bytes 0..5 are written here. Bytes 6..9 are not written by this
					// method, and the data starts at offset 10.
					outIndex = 10;		// data starts after the header bytes

					// add our header bytes ('U', len, addr)
					bufferOut[0] = (byte) 0x55;
					bufferOut[1] = 0; // set to 0 to meet old specification (no longer used)
					bufferOut[2] = (byte)((address >> 24) & 0x00ff);
					bufferOut[3] = (byte)((address >> 16) & 0x00ff);
					bufferOut[4] = (byte)((address >> 8) & 0x00ff);
					bufferOut[5] = (byte)(address & 0x00ff);
				}

				// This is the bytes for the checksum field from the srec record - we are ignoring it:
				length -= ADDR_LEN + CKSUM_LEN;

				// Strips 4 address bytes and 1 checksum byte from the count. For example, a count
				// of 0x15 (21) leaves 16 data bytes, which are appended without checking their
				// checksum.
				packetLen += length;
				// These two values feed the contiguity test on the next record. A packet that has
				// reached maxPacketLength has prevAddress overwritten with 0, which forces a new
				// packet.
				prevAddress = address;
				prevLength = length;

				for (i = 0; i < length; i++) {
					bufferOut[outIndex] = (byte) AsciiToHex(bufferIn, linePtrIndex);
					outIndex++;
					linePtrIndex += 2;
				}

				// Check if this packet is full.
				if (packetLen >= maxPacketLength) {
					// next packet has to start at a new base address
					prevAddress = 0;
				}
			} // end adding binary

			// This is the intel hex version, ':'
			else if (recTypeShort.compareTo(":") == 0) {
				linePtrIndex++; // jump over one more

				length = AsciiToHex(bufferIn, linePtrIndex);
				linePtrIndex += 2;
				address = (AsciiToHex(bufferIn, linePtrIndex) << 8) | AsciiToHex(bufferIn, linePtrIndex + 2);
				// Intel hex addresses are halved here, so they count 2-byte words. For example,
				// byte address 0x0200 becomes 0x0100.
				address /= 2;
				linePtrIndex += 4;

				// Record type 0x00 is data and 0x01 is end of file. Any other type is passed over
				// without effect.
				int recordType = AsciiToHex(bufferIn, linePtrIndex);
				if (recordType == 0x00) {
					linePtrIndex += 2;

					// This handles out of order data or blocks:
					if (((prevAddress + prevLength / 2) != address)) {
						if (!firstRun)
							PacketList.Add(bufferOut, packetLen); // add this buffer prior to starting the next
						firstRun = false;

						packetLen = 0;		// reset packet length
						outIndex = 10;		// data starts after the header bytes

						// add our header bytes ('U', len, addr)
						bufferOut[0] = (byte) 0x55;
						bufferOut[1] = 0; // set to 0 to meet old specification (no longer used)
						bufferOut[2] = (byte)((address >> 24) & 0x00ff);
						bufferOut[3] = (byte)((address >> 16) & 0x00ff);
						bufferOut[4] = (byte)((address >> 8) & 0x00ff);
						bufferOut[5] = (byte)(address & 0x00ff);
					}

					// packetLen is set rather than accumulated, and prevAddress is reset to the
					// force-a-new-packet value, so the next data record starts its own packet.
					packetLen = length;
					prevAddress = 0xFFFF;
					prevLength = length;

					for (i = 0; i < length; i++) {
						bufferOut[outIndex] = (byte) AsciiToHex(bufferIn, linePtrIndex);
						outIndex++;
						linePtrIndex += 2;
					}
				}
				else if (recordType == 0x01) {	// End Of File
					// Flushes the last packet before leaving the loop.
					PacketList.Add(bufferOut, packetLen); // add this buffer prior to starting the next
					s7Read = true;
					success = true;
					break;
				}
			} // end adding hex
		} // end of file... should check for failure here, but i don't.

		// Make sure something was found in the file
		if(PacketList.elements == 0) {
			logger.log(Level.INFO,"This file does not appear to be valid.\r\n");
			reflashButton.setEnabled(false);
		} else {
			// Files without an S7 record still have their final packet pending, so it is added
			// here.
			if (!s7Read)
				PacketList.Add(bufferOut, packetLen);
			logger.log(Level.INFO,"File loaded.\r\n");
				Filename = filename;
                filenameLabel.setText(Filename);
                reflashButton.setEnabled(true);
				success = true;
		}

		// Convert each packet byte to two hex characters (the result is not used).
		for (i = 0; PacketList.Index(i) != null; i++)
		{
			ReflashBuffer b = PacketList.Index(i);
			if (b != null) {
				for (int j = 0; j < b.len; j++) {
					byte[] s = new byte[2];

					// Get the HEX value in to a buffer...
					if ((b.data[j] & 0x0F) <= 9)
						s[1] = (byte)((b.data[j] & 0x0F) + '0');
					else
						s[1] = (byte)((b.data[j] & 0x0F) + 'A' - 10);

					if ((b.data[j] >> 4) <= 9)
						s[0] = (byte)((b.data[j] >> 4) + '0');
					else
						s[0] = (byte)((b.data[j] >> 4) + 'A' - 10);
				}
			}
		}

		return success;
	}

	// Erases the target, writes all packets and reports the checksum.
	private int ReflashProcess(boolean erase, boolean reset) {
		int status;
		String p;
		boolean CmdPollErase;

		// Make sure that the port opened properly
		if (!comm.opened) {
			// Reuses an already open port. Otherwise it opens the port picked on the Options tab, or
			// detects one when auto-connect is on.
			if (!(autoConnect.isSelected() ? comm.openAuto()
					: serialPorts.getItemCount() > 0 && comm.open(serialPorts.getSelectedItem().toString()))) {
				p = "Could not open comm port or target not bootstrapped.\r\n";
				logger.log(Level.INFO,p);
				return 0;
			}
			p = "Opened port " + comm.devName + "\r\n";
			logger.log(Level.INFO,p);
		}

		status = 0;

		if (comm.ReadInfo() == false) {
			p = "Target not connected or not boot-strapped.\r\n";
			logger.log(Level.INFO,p);
			return 0;
		}

		// Bootloaders with a part number of 10 or more report erase progress through getStatus.
		// Older ones do not, so their erase is only waited out with fixed delays.
		CmdPollErase = false;

		// Determine if polling the erase status is supported
		if (comm.blPartNumber >= comm.BL_PART_KINETIS)
			CmdPollErase = true;

		status = 0;
		// Erase can take several seconds, so the long timeout must be set before comm.erase().
		comm.SetTimeout(10000);	// 10 second timeout to start with.
		// Short delay before issuing the first command:
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
			return 0;
		}

		// Erase the flash.
		if (erase == true) {
			p = "Erasing flash\r\n";
			logger.log(Level.INFO,p);

			comm.erase();
		}

		// Each write packet gets only 100 ms. The timeout must be lowered after the erase has been
		// issued, not before.
		comm.SetTimeout(100); // Reduce the timeout for the individual write packets.

		// Again, add slight delay for the follow on operations.
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
			return 0;
		}

		// For bootloaders that support CMD_POLL on the erase command:
		if (erase == true) {

			// Polls once a second. A status of 1 ends the loop, 0 aborts with return value 1, and
			// any other value keeps polling with no upper limit.
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
					return 0;
				}
				status = comm.getStatus();
				if (CmdPollErase) {
					if (status == comm.STATUS_SUCCESS) {
						p = ("\r\nErase complete.\r\n");
						  logger.log(Level.INFO,p);
						break;
					}
					else if (status == comm.STATUS_BUSY) {
						p = (".");
						logger.log(Level.INFO,p);
					}
					else if (status == comm.STATUS_FAILED) {
						p = ("\r\nErase failed.\r\n");
						logger.log(Level.INFO,p);
						return 1;
					}
					else {
						p = ("\r\nErase returned an unknown status.\r\n");
						logger.log(Level.INFO,p);
					}
				}
				else { // Older bootloaders do not support polling the erase status.
					break;
				}
			}
		}

		// Continue with the write packets:
		p = ("Programming " + Integer.toString(PacketList.elements) + " blocks.\r\n");
		logger.log(Level.INFO,p);
		final int blocks = PacketList.elements;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(0);
				progressBar.setMaximum(blocks);
			}
		});

		progress = 0;
		// Packets are written in list order, and progress is advanced once per packet.
		while (PacketList.Index(progress) != null)
		{
		   ReflashBuffer b = PacketList.Index(progress);
		   if (b != null) {
			   final int done = progress+1;
			   SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						progressBar.setValue(done);
					}
			   });
			   // Return value 100 means a write failure, 1 means an erase failure, and 0 covers
			   // everything else, including an open or read-info failure.
			   if (!comm.RfWritePacket(b)) {
					p = "Reflash failed at block " + Integer.toString(progress+1) + ".\r\n";
					logger.log(Level.INFO,p);
					return 100;
			   }
		   }
		   progress++;
		}

		// Reflash process complete - was the last packet the end of the file?
		if (PacketList.Index(progress) == null)
		{
			comm.SetTimeout(5000);	// 5 second timeout for reset
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
				return 0;
			}
			p = ("Requesting checksum.\r\n");
			logger.log(Level.INFO,p);
			status = comm.getChecksum();
			p = ("\r\nReflash Complete.\r\nChecksum: " + String.format("0x%08X\r\n", status) + "\r\n");
			logger.log(Level.INFO,p);
			// The int status and the long srecChecksum are both sign-extended from 32 bits, so
			// values such as 0x80000000 compare equal.
			if(srecChecksumValid) {	// Only set if the file had an SC checksum record.
				if(status == srecChecksum)
					p = "Checksum verified.\r\n";
				else
					p = "***ERROR: Checksum reported does not match the files checksum.***\r\n";
				logger.log(Level.INFO,p);
			}
			// The port is closed only after the reset command and a 500 ms pause.
			if(reset) comm.reset();

			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				Logger.getLogger(Reflash.class.getName()).log(Level.SEVERE, null, ex);
				return 0;
			}
			comm.close();
		}

		return 0;
	}

	public static void main(String args[]) {
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Reflash.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Reflash.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Reflash.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Reflash.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Reflash().setVisible(true);
            }
        });
    }
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JCheckBox autoConnect;
	private javax.swing.JButton exitButton;
	private javax.swing.JFileChooser fileOpenChooser;
	private javax.swing.JLabel filenameLabel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JLabel labelAutoConnect;
	private javax.swing.JLabel labelPort;
	private javax.swing.JButton openFileButton;
	private javax.swing.JPanel optionsTab;
	private javax.swing.JProgressBar progressBar;
	private javax.swing.JButton readInfoButton;
	private javax.swing.JButton reflashButton;
	private javax.swing.JPanel reflashTab;
	private javax.swing.JComboBox serialPorts;
	private javax.swing.JTextArea textWindow;
   // End of variables declaration//GEN-END:variables

	// Use javax.swings FileFilter to help with only showing usable files.
	class CustomFileFilter extends FileFilter {
		@Override
		public boolean accept(File file) {
			  // Directories are accepted so the user can navigate. Extensions are matched in
			  // lowercase or uppercase only.
			  return file.isDirectory()
			  || file.getAbsolutePath().endsWith(".s") || file.getAbsolutePath().endsWith(".S")
			  || file.getAbsolutePath().endsWith(".COG") || file.getAbsolutePath().endsWith(".cog");
		}
		@Override
		public String getDescription() {
			return "Cognisys Reflash file (*.s, *.cog)";
		}
	}

	// Forwards log output to the main text area.
	class LogWindow extends JTextArea implements WindowListener {
		public LogWindow() {
			setVisible(false);
			addWindowListener(this);
			// Output goes to the main window's text area. This component itself stays hidden.
			textWindow.setEditable(false);
		}

		public void showInfo(String data) {
			textWindow.append(data);
			validate();
		}
		@Override
		public void windowOpened(WindowEvent e) { }
		@Override
		public void windowClosing(WindowEvent e) { }
		@Override
		public void windowClosed(WindowEvent e) { }
		@Override
		public void windowIconified(WindowEvent e) { }
		@Override
		public void windowDeiconified(WindowEvent e) { }
		@Override
		public void windowActivated(WindowEvent e) { }
		@Override
		public void windowDeactivated(WindowEvent e) { }
	}

	class WindowHandler extends Handler {
		private LogWindow window = null;
		private Formatter formatter = null;
		private Level level = null;
		private WindowHandler handler = null;

		private WindowHandler() {
			LogManager manager = LogManager.getLogManager();
			String className = getClass().getName();
			String level = manager.getProperty(className + ".level");
			// The level comes from the logging configuration when it is set there, and is INFO
			// otherwise.
			setLevel(level != null ? Level.parse(level) : Level.INFO);
			if (window == null) {
				window = new LogWindow();
			}
		}

		public synchronized WindowHandler getInstance() {
			if (handler == null) {
				handler = new WindowHandler();
			}
			return handler;
		}

		@Override
		public void publish(LogRecord record) {
			String message = null;
			if (!isLoggable(record)) {
				  return;
			}
			// Uses the BriefFormatter installed in LoggerInit, so the text is appended exactly as
			// logged.
			message = getFormatter().format(record);
			window.showInfo(message);
		}

		@Override
		public void close() {

		}

		@Override
		public void flush() {

		}

		public void setVisible(boolean vis) {
			window.setVisible(vis);
		}
	}
}
