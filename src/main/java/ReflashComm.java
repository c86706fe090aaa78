/*
 * Talks to a target bootloader over either a serial port or a network link, and openAuto chooses
 * which one is used. openAuto tries each port whose name mentions serial or com by pinging at two
 * bit-rate settings, each in one-wire and then two-wire mode. In one-wire mode every read takes as
 * many extra leading bytes as were written, and the reply follows them. Single commands go through
 * RfWriteRead, which sends 0x55, a command byte and sometimes an address, reads a 9-byte reply,
 * checks the echoed command and stores a big-endian 32-bit value in result. RfWritePacket sends a
 * prepared packet and decodes a status letter, and ReadInfo chains the query commands in a fixed
 * order.
 */
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReflashComm {

    /**
     * hwID, userHwID and swVersion are copied from result by ReadInfo; checksum is set there too
     * and also by getChecksum, which writes 0 when the query fails.
     */
    public int hwID;
    public int checksum;
    public int userHwID;
    public int swVersion;
    /**
     * Set by ReadInfo from its first query; RfWriteRead uses it to pick the flash address for the
     * user hardware ID and software version reads, so it must be read before them.
     */
    public int blPartNumber;
    /**
     * True after open succeeds or a network link is chosen; close clears it, and SetTimeout does
     * nothing while it is false.
     */
    boolean opened;
    /**
     * Copied from the serial config's transmit length once openAuto finds a serial device; the
     * network path does not set it.
     */
    public int txBufferLen;
    /**
     * Selects the network object or the serial port in every read, write, flush and timeout call;
     * only openAuto sets it.
     */
    boolean useWifi;
    public final boolean DEBUG = true;
    
    // Bootloader result codes for the status request
    public final int STATUS_FAILED = 0;
    public final int STATUS_SUCCESS = 1;
    public final int STATUS_BUSY = 2;
    
    private final static Logger logger = Logger.getLogger(Reflash.class.getName());
    /**
     * The read and write buffers and the serial transmit length are twice this size; flush drains
     * at most this many bytes per read.
     */
    private final int COMM_BUFFER_SIZE = 4096;

    /**
     * Compared with blPartNumber; the remote and sabre values are tested first, and any other
     * value of at least BL_PART_KINETIS takes the Kinetis addresses.
     */
    public final int BL_PART_KINETIS = 10;
    public final int BL_PART_REMOTE = 16;
    public final int BL_PART_SABRE = 17;
    
    // Reflash protocol information
    private final int ADDR_LEN = 4;       // Address length
    private final int CKSUM_LEN = 1;      // Checksum length
    private final int PACKET_SIZE_MAX = 4096;
    /**
     * Used only to estimate packet transfer time in RfWritePacket; the port speed itself is set
     * through setBitRate codes.
     */
    private final int RF_BAUD_RATE = 38400;
    private final int RF_BAUD_RATE_HS = 921600;
    /**
     * Default receive timeout in milliseconds applied by open, and the margin added to the packet
     * transfer estimate.
     */
    private final int RF_SAFETY_TIME = 100;
    /**
     * Length of every reply: byte 1 echoes the command, and bytes 3 to 6 carry a value
     * (RfWriteRead) or byte 2 carries a status letter (RfWritePacket).
     */
    private final int RF_RX_PACKET_SIZE = 9;
    private final int RF_COMMAND_PROGRAM = 0x00;
    private final int RF_COMMAND_RESET = 0x01;
    private final int RF_COMMAND_CHECKSUM = 0x02;
    private final int RF_COMMAND_ERASE = 0x03;
    private final int RF_COMMAND_HW_COMPAT = 0x04;
    private final int RF_COMMAND_PCB_SERIAL = 0x05;
    private final int RF_COMMAND_READ_RAM = 0x06;
    private final int RF_COMMAND_READ_FLASH = 0x07;
    private final int RF_COMMAND_BL_PART_NUMBER = 0x08;
    private final int RF_COMMAND_STATUS = 0x09;
    private final int RF_COMMAND_USER_HW_ID = 0x64;
    private final int RF_COMMAND_USER_SW_VERSION = 0x65;
    /**
     * Because ping reuses the status command, its failures are never logged by RfWriteRead, which
     * keeps openAuto's probing quiet.
     */
    private final int RF_PING = RF_COMMAND_STATUS;
    
    // Integers and loops, for convenience
    private final int COMM_RW_MAX = 1000;
    
    // Status codes that this application parses
    public int stopStatus;
    
    // For serial port communication
    protected String  devName = "";
    protected SerialPortLocal  port = null;
    protected OutputStream spOut = null;
    /**
     * Shared serial settings; openAuto changes the bit-rate code between probes, and open applies
     * them together with the port name.
     */
    protected  SerialConfig  scfg = null;
    /**
     * Command bytes built by RfWriteRead; at most six are ever filled.
     */
    private byte [] writeBuffer;
    /**
     * Shared by RfWriteRead, RfWritePacket and flush; flush overwrites it from index 0, so nothing
     * in it survives from one command to the next.
     */
    private byte [] readBuffer;
    /**
     * Value decoded from the latest reply that passed RfWriteRead's length and echo checks;
     * callers copy it right after a true return.
     */
    int result;
    /**
     * When false, the read includes the written bytes ahead of the reply; openAuto sets it while
     * probing and for the network link.
     */
    boolean twoWireComm;
    
    // For network communication
    protected network wifi;
    
    /**
     * Prepares the serial settings, buffers and network object without opening anything; openAuto
     * later decides which link is used.
     */
    public ReflashComm(GuiEvent handler)
    {
        port = new SerialPortLocal();
        
        scfg = new SerialConfig();
        scfg.setBitRate(9);
        scfg.setDataBits(3);
        scfg.setHardFlow(false);
        scfg.setParity(0);
        scfg.setHandshake(0);
        // The transmit length matches the write buffer size, and openAuto sets it to this same
        // value again before each port is tried.
        scfg.setTxLen(COMM_BUFFER_SIZE * 2);
        
        devName = new String();
        
        writeBuffer = new byte [COMM_BUFFER_SIZE * 2];
        readBuffer = new byte [COMM_BUFFER_SIZE * 2];
        
        wifi = new network(handler);
        
        useWifi = false;
        opened = false;
    }
    
    public boolean getWifiConnected()
    {
        return wifi.isConnected();
    }
    // Find and open a detectable comm device
    // Detects both baud rates as well
    public boolean openAuto()
    {
        // The port list is fetched even when the network path is taken; it is null when listing
        // fails.
        String[] ports = GetPorts();
        
        // A connected network link takes priority over every serial port and is accepted without a
        // ping, in two-wire mode.
        if (wifi.isConnected()) 
        {
            opened = true;
            useWifi = true;
            twoWireComm = true;
            devName = "Wifi";
        }
        else
        {
            useWifi = false;
            // A previously open serial port is closed before probing starts.
            if (opened) close();
            if (ports != null)
            {
                String osName = System.getProperty("os.name").toLowerCase();
                for (int i = 0; i < ports.length; i ++)
                {
                    // Only ports whose names contain serial or com, ignoring case, are probed.
                    if (ports[i].toLowerCase().contains("serial") || ports[i].toLowerCase().contains("com"))
                    {
                        logger.log(Level.INFO, "Trying to open port " + ports[i] + "\r\n");
                        twoWireComm = false;
                        // The standard bit-rate code is restored for each port because a failed
                        // high-speed probe on the previous port left the faster code in scfg.
                        scfg.setBitRate(9);
                        scfg.setTxLen(COMM_BUFFER_SIZE * 2);
                        port.setConfig(scfg);
                        // Probes run in a fixed order: one-wire then two-wire at the standard
                        // setting, then both again at the faster setting. The first ping that
                        // answers leaves the port open and ends the loop.
                        if (open(ports[i]))
                        {
                            // First, check for normal baud rate
                            // Mac needs a break signal and some more time first
                            if (osName.contains("mac")) {
                                try {
                                    port.sendBreak(150);
                                } catch (IOException ex) {
                                    logger.log(Level.INFO, "Unable to send break signal\r\n");
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
                                    // An interrupted sleep abandons the whole search and returns
                                    // false at once.
                                    return false;
                                }
                            }
                            
                            // ping succeeds only when a full 9-byte reply, plus the one-wire
                            // leading bytes, arrives with the status command echoed back.
                            boolean talking = ping();
                            if (talking)
                            {
                                    // Found normal baud device
                                    opened = true;
                                    logger.log(Level.INFO, "Found one-wire device at normal speed\r\n");
                                    break;
                            }
                            
                            // Second, check for two-wire at standard baudrate
                            try {
        							Thread.sleep(20);
        						} catch (InterruptedException ex) {
        							Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
        							return false;
        						}
                            // Only the read offset changes for the two-wire try; the port stays
                            // open at the same speed.
                            twoWireComm = true;
                            talking = ping();
                            if (talking)
                            {
                                    // Found, 2-wire normal baud device
                                    opened = true;
                                    logger.log(Level.INFO, "Found two-wire device at normal speed\r\n");
                                    break;
                            }
                            
                            // Third, check for high speed one-wire operation
                            twoWireComm = false;
                            // The port is closed and reopened so that the new bit-rate code in
                            // scfg takes effect; macOS gets a different code from other systems.
                            close();
                            if (osName.contains("mac"))
                            	scfg.setBitRate(12);
                            else
                            	scfg.setBitRate(14);
                            port.setConfig(scfg);
                            opened = open(ports[i]);
                            try {
								Thread.sleep(20);
							} catch (InterruptedException ex) {
								Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
								return false;
							} 
                            
                            talking = ping();
                            if (talking)
                            {
                                    // Found, one-wire high speed device
                            	opened = true;
                                    logger.log(Level.INFO, "Found one-wire device at high speed\r\n");
                                    break;
                            }
                            
                            // Fourth, Check for two-wire high speed.
                            twoWireComm = true;
                            try {
								Thread.sleep(20);
							} catch (InterruptedException ex) {
								Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
								return false;
							} 
							talking = ping();
                            if (talking)
                            {
                                // Found, 2-Wire high speed device
                                opened = true;
								logger.log(Level.INFO, "Found two-wire device at high speed\r\n");
                                break;
                            }
                            
                            // Every probe on this port failed, so it is closed before the next
                            // port is tried.
                            close();
                        }
                        try {
							Thread.sleep(100);		// Delay after trying a device, before the next port
						} catch (InterruptedException ex) {
							Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex); 
							return false;
						} 
                    }
                }
            }
            // After a serial device answers, txBufferLen records the transmit length now held in
            // scfg.
            if (opened)
            {
                txBufferLen = scfg.getTxLen();
            }
        }
        // False when no port answered; on the network path it is always true.
        return opened;
    }
    
    // Utility function for opening a port
    public boolean open(String devname)
    {
        // Applies scfg under the given name, then opens, raises DTR, configures and sets the
        // default receive timeout. Any IOException in these steps leaves opened false, and devName
        // is updated only on success.
        opened = false;
        scfg.setPortName(devname);
        try
        {
            port.setConfig(scfg);
            port.open();
            port.setDTR(true);
            port.configure(scfg);
            port.setTimeoutRx(RF_SAFETY_TIME);
            devName = devname;
            opened = true;
        }
        catch (IOException ioe)
        {
            logger.log(Level.INFO, "Error opening device: " + devname + "\n");
            opened = false;
        }
        return opened;
    }

    // Routine to close down the comm port.  
    public void close()
    {
        // opened is cleared even when the underlying close throws, so callers treat the port as
        // closed either way.
        if (port != null)
        {
            try {
                port.close();
                opened = false;
            }
            catch (IOException ioe) // handle case that can't close
            {
                logger.log(Level.INFO, "Error closing device " + devName);
            }
        }
        opened = false;
    }
    
    // Clean-up function so that we can tell asynch socket connections to stop!
    public void end()
    {
        // Only the network link is closed here; the serial port is released by close.
        wifi.close();
    }
    
    // Convenience function to write strings
    public boolean write(String data)
    {
        boolean success = false;
       
        try {
            // Writes go to the serial port whatever useWifi says; the method returns false if the
            // port throws.
            port.putData(data.getBytes(), 0, data.length());
            success = true;
        }
        catch (IOException ioe)
        {
            logger.log(Level.INFO, "Error writing string to device");
        }
        
        return success;
    }
    
    // Get a list of com ports on system, return as string array
    public String[] GetPorts()
    {
        String[] plist = null;
		try 
        {
			// A listing error is swallowed and null is returned, which openAuto treats as having
			// no ports.
			plist = SerialPortLocal.getPortList();
		} 
        catch (IOException e) 
        {
		}

        return plist;
    }
    
    /**************************************************************
     ***           RF Command set
     *************************************************************/
    // Ping just sends the status command.
    public boolean ping()
    {
        return(RfWriteRead(RF_PING));
    }
    
    // Erase the target
    public boolean erase()
    {
        return (RfWriteRead(RF_COMMAND_ERASE));
    }
    
    // Reset the target
    public boolean reset()
    {
        // RfWriteRead reads no reply for reset, so true means only that the command bytes were
        // written.
        return (RfWriteRead(RF_COMMAND_RESET));
    }
    
    // Get the target's status (waiting, success or fail codes)
    public int getStatus()
    {
        // Returns 0, the same value as STATUS_FAILED, when no valid reply comes, so a lost reply
        // looks like a failure.
        int rsp = 0;
                
        if (RfWriteRead(RF_COMMAND_STATUS))
            rsp = result;
        
        return rsp;
    }
    
    // Command gets checksum of downloaded data. 
    // This is refreshed whenever it is accessed
    public int getChecksum()
    {
        // A failed query resets checksum to 0 instead of keeping the earlier value.
        if (RfWriteRead(RF_COMMAND_CHECKSUM))
            checksum = result;
        else
            checksum = 0;
        return checksum;
    }
    
    /**
     * Synchronized so concurrent calls do not interleave on writeBuffer, readBuffer and result.
     * Returns false on a short or mis-echoed reply and after any IOException. Returns true after a
     * reset is written.
     */
    private synchronized boolean RfWriteRead(int cmd)
    {
        int bytesWritten = 0;
        int readOffset;
        int bw;
        int bytesRead, bytesToRead;
        int bytesReadThisRound;
        int timeout;
         
        try
        {
            // The current timeout is saved so that it can be put back after the reply is read,
            // which undoes the longer checksum timeout.
            if (useWifi) timeout = wifi.getTimeout();
            else timeout = port.getTimeoutRx();
            // Stale input is drained first so that the read below starts with this command's own
            // bytes.
            flush();

            // Every command starts with 0x55 and the command byte; only the two flash reads below
            // add an address.
            writeBuffer[0] = (byte)0x55;
            writeBuffer[1] = (byte)(cmd & 0xff);
            int bytesToWrite = 2;
            
            switch(cmd)
            {
                case RF_COMMAND_CHECKSUM:
                	// The checksum reply gets 5000 ms instead of the current timeout.
                	if (useWifi) wifi.setTimeout(5000);
                    else port.setTimeoutRx(5000);
                	break;
                	
                case RF_COMMAND_USER_HW_ID:
                	// The user hardware ID and software version are read from flash, so READ_FLASH
                	// is both the byte sent and the echo the check below expects.
                	cmd = RF_COMMAND_READ_FLASH;	// Read the value from flash directly
                	writeBuffer[1] = (byte) cmd;
                	
                	// The part number chooses the address. Parts below BL_PART_KINETIS get a
                	// 3-byte address, so five bytes are sent instead of six.
                	if (blPartNumber == BL_PART_REMOTE)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x01;
	                    writeBuffer[4] = (byte)0x3f;
	                    writeBuffer[5] = (byte)0xf0;
	                	bytesToWrite = 6;
                	}
                	else if (blPartNumber == BL_PART_SABRE)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x01;
	                    writeBuffer[4] = (byte)0xff;
	                    writeBuffer[5] = (byte)0xf0;
	                	bytesToWrite = 6;
                    }
                	else if (blPartNumber >= BL_PART_KINETIS)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x0f;
	                    writeBuffer[4] = (byte)0xff;
	                    writeBuffer[5] = (byte)0xf0;
	                	bytesToWrite = 6;
                	}
                	else
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x7f;
	                    writeBuffer[4] = (byte)0xf4;
	                	bytesToWrite = 5;
                	}
                    break;
                    
                case RF_COMMAND_USER_SW_VERSION:
                	cmd = RF_COMMAND_READ_FLASH;	// Read the value from flash directly
                	writeBuffer[1] = (byte) cmd;
                	if (blPartNumber == BL_PART_REMOTE)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x01;
	                    writeBuffer[4] = (byte)0x3f;
	                    writeBuffer[5] = (byte)0xf4;
	                	bytesToWrite = 6;
                	}
                	else if (blPartNumber == BL_PART_SABRE)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x01;
	                    writeBuffer[4] = (byte)0xff;
	                    writeBuffer[5] = (byte)0xf4;
	                	bytesToWrite = 6;
                    }
                	else if (blPartNumber >= BL_PART_KINETIS)
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x0f;
	                    writeBuffer[4] = (byte)0xff;
	                    writeBuffer[5] = (byte)0xf4;
	                	bytesToWrite = 6;
                    }
                	else 
                	{
	                    writeBuffer[2] = (byte)0x00;
	                    writeBuffer[3] = (byte)0x7f;
	                    writeBuffer[4] = (byte)0xf1;
	                	bytesToWrite = 5;
                	}
                    
                	break;
            }
            
            // Sent in chunks of at most COMM_RW_MAX bytes; with at most six bytes this is a single
            // call.
            bytesWritten = 0;
            while(bytesWritten < bytesToWrite)
            {
                if ((bytesToWrite - bytesWritten) <= COMM_RW_MAX) bw = bytesToWrite - bytesWritten;
                else bw = COMM_RW_MAX;
                
                if (useWifi) wifi.putData(writeBuffer, bytesWritten, bw);
                else port.putData(writeBuffer, bytesWritten, bw);
                bytesWritten += bw;
            }
            
            // For reset no reply is read, and the method returns true once the bytes are written.
            if (cmd != RF_COMMAND_RESET)
            {
                // Read whatever reponse comes in, whether it's good or bad.
                if (twoWireComm)
                    readOffset = 0;
                else
                    readOffset = bytesToWrite;
                
                bytesRead = 0;
                bytesToRead = RF_RX_PACKET_SIZE + readOffset;
                
                // Each round asks for at most COMM_RW_MAX bytes, and a round that returns fewer
                // than asked ends the loop with the reply treated as incomplete.
                while (bytesRead < bytesToRead)
                {
                    bytesReadThisRound = 0;
                    
                    if ((bytesToRead - bytesRead) >= COMM_RW_MAX)
                        bw = COMM_RW_MAX;
                    else
                        bw = bytesToRead - bytesRead;
                    
                    try {
                        if (useWifi)
                            bytesReadThisRound = wifi.read(readBuffer, bytesRead, bw);
                        else
                            bytesReadThisRound = port.getData(readBuffer, bytesRead, bw);
                    } catch (IOException ex) {
                        // A read error leaves this round at zero bytes, which ends the loop as a
                        // short read.
                        Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                    bytesRead += bytesReadThisRound;
                    
                    if (bytesReadThisRound != bw) break;
                }

                // Puts back the saved timeout, which differs from the current one only after a
                // checksum command.
                if (useWifi) wifi.setTimeout(timeout);
                else port.setTimeoutRx(timeout);
                
                if (bytesRead != bytesToRead)
                {
                    // Status command failures are not logged, so pings during probing stay quiet.
                    if (cmd != RF_COMMAND_STATUS)
                    {
                        String p = "Target did not respond to cmd:" + Integer.toString(cmd,16) + ": " + Integer.toString(bytesRead) + " bytes received.\r\n";
                        logger.log(Level.INFO, p);
                    }
                    return false;
                }
                // Make sure echo is good
                if ((readBuffer[readOffset + 1] & 0xff) != cmd)
                {
                    // Reached when byte 1 of the reply differs from the command byte sent, which
                    // for the two remapped queries is READ_FLASH.
                    String err = "Command did not echo properly:" + Integer.toString(readBuffer[readOffset + 1] & 0xff, 16) + "/" + Integer.toString(cmd & 0xff, 16) + "\r\n";
                    logger.log(Level.INFO, err);
                    return false;
                }
                
                // Big-endian 32-bit result value
                result = ((readBuffer[readOffset + 3] & 0xff) << 24) |
                        ((readBuffer[readOffset + 4] & 0xff) << 16) |
                        ((readBuffer[readOffset + 5] & 0xff) << 8)  |
                        ((readBuffer[readOffset + 6] & 0xff));
            }
        }
        catch (IOException ioe)
        {
            // Error writing, but it could be from reset, check what command was just sent
            if (cmd != RF_COMMAND_STATUS)
            {
                // An IOException from writing or from setting a timeout returns false; status
                // commands again stay unlogged.
                logger.log(Level.INFO, "IO Exception for command:" + Integer.toString(cmd, 16) + ".\r\n");
            }
            return false;
        }
        
        // Reached on success. result holds reply bytes 3 to 6 after the offset, most significant
        // first, so 00 00 12 34 gives 0x1234; after reset result is unchanged.
        return true;
    }
    
    // Function responsible for writing one packet to the target and returning
    // a status after target is finished with it. 
    public boolean RfWritePacket(ReflashBuffer buffer)
    {
        int bytesWritten = 0;
        boolean rsp = true;
        int bytesToWrite, bytesToRead, readRemaining;
        int toRead = 0;
        int bw, timeout, bytesRead, bytesReadThisRound;
        try {
            // Stale input is drained so that the reply read starts with this packet's bytes.
            flush();
            // Transfer time at the standard baud rate (10 bits per byte) plus a safety margin
            timeout = (int)(1000.0 * 10 / RF_BAUD_RATE * buffer.len) + RF_SAFETY_TIME;
            
            if (useWifi)
                wifi.setTimeout(2000);
            else
            {
                // For example, a buffer.len of 1034 gives (int)(10000.0 / 38400 * 1034) = 269,
                // plus 100, so 369 ms for both directions; the network link gets a fixed 2000 ms
                // instead.
                port.setTimeoutRx(timeout);
                port.setTimeoutTx(timeout);
            }

            bytesWritten = 0;
            // The whole buffer, header included, is sent unchanged in chunks of up to COMM_RW_MAX
            // bytes, so 2500 bytes go as 1000, 1000 and 500.
            bytesToWrite = buffer.len;
            
            while(bytesWritten < bytesToWrite)
            {
            	
                if ((bytesToWrite - bytesWritten) <= COMM_RW_MAX) bw = bytesToWrite - bytesWritten;
                else bw = COMM_RW_MAX;
                
                if (useWifi)
                    wifi.putData(buffer.data, bytesWritten, bw); 
                    else port.putData(buffer.data, bytesWritten, bw);
                    bytesWritten += bw;
            }
            
            if (!useWifi) port.txDrain();
            
            bytesToRead = 0;
            // In one-wire mode the whole packet is read ahead of the 9-byte reply, so a 1034-byte
            // packet means 1043 bytes read with the reply at offset 1034.
            if (twoWireComm)
            	bytesToRead = 0;
            else
                bytesToRead = bytesToWrite;
            
            bytesRead = 0;
            readRemaining = bytesToRead + RF_RX_PACKET_SIZE;
            toRead = 0;
            // readRemaining tracks what is still to be requested, and the loop stops at the first
            // short round, as in RfWriteRead.
            while (bytesRead < (bytesToRead + RF_RX_PACKET_SIZE))
            {
                bytesReadThisRound = 0;
                
                
                if (readRemaining >= COMM_RW_MAX)
                    toRead = COMM_RW_MAX;
                else
                    toRead = readRemaining;
                readRemaining -= toRead;
                
                try {
                    if (useWifi)
                        bytesReadThisRound = wifi.read(readBuffer, bytesRead, toRead);
                    else
                        bytesReadThisRound = port.getData(readBuffer, bytesRead, toRead);
                } catch (IOException ex) {
                    // A read error leaves this round at zero bytes, which ends the loop as a short
                    // read.
                    Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                bytesRead += bytesReadThisRound;
                if (bytesReadThisRound != toRead) break;
            }
            
            // Anything short of the full count fails the packet without decoding the reply.
            if (bytesRead != (bytesToRead + RF_RX_PACKET_SIZE))
            {
                String err = "Did not read all data: " + Integer.toString(bytesRead) + "/" + Integer.toString(bytesToRead + RF_RX_PACKET_SIZE) + ".\r\n";
                logger.log(Level.INFO, err);
                return false;
            }

            // Make sure echo is good
            if ((readBuffer[bytesToRead + 1] & 0xff) != RF_COMMAND_PROGRAM)
            {
                logger.log(Level.INFO, "Packet command did not echo properly:" + Integer.toString((readBuffer[bytesToRead + 1] & 0xff), 16) + ".\r\n");
                return false;
            }
            
            // Check for packet response
            switch (readBuffer[bytesToRead + 2])
            {
                // Byte 2 of the reply is a status letter: A, B, E, F and G count as success, while
                // C, D and any other value fail. Of the successes, only A is logged.
                case 0x42:  // 'B'
                    break;
                case 0x41:  // 'A'
                    // Target waiting
                    logger.log(Level.INFO, "Waiting to start.\r\n");
                    break;
                case 0x43: // 'C'
                    logger.log(Level.INFO, "Flash write error\r\n");
                    rsp = false;
                    break;
                case 0x44: // 'D'
                    logger.log(Level.INFO, "Data missing in transmission.\r\n");
                    rsp = false;
                    break;
                case 0x45: //  'E'
                    break;
                case 0x46: //  'F'
                    break;
                case 0x47: // 'G'
                    break;
                default:
                    logger.log(Level.INFO, "Unit reported unknown:" + Integer.toString(readBuffer[bytesToRead + 2] & 0xff, 16) + ".\r\n");
                    rsp = false;
                    break;
            }
        } catch (IOException ioe)
        {
            // Any IOException while setting timeouts, writing or draining fails the packet.
            logger.log(Level.INFO, "IO Exception for writing packet\r\n");
            rsp = false;
        } 
        return rsp;
    }
    
    // Set numeric timeout in milliseconds for receiving data
    public boolean SetTimeout(int timeout)
    {
        // Does nothing and returns false while no link is open; on serial it sets both the receive
        // and transmit timeouts, on the network link a single value.
        if (opened)
        {
            try {
                if (useWifi)
                    wifi.setTimeout(timeout);
                else
                {
                    port.setTimeoutRx(timeout);
                    port.setTimeoutTx(timeout);
                }
            } catch (IOException ioe)
            {
                logger.log(Level.INFO, "IO Exception for setting timeouts\r\n");
                return false;
            }
            return true;
        }
        return false;
    }
    
    // Read target settings
    public boolean ReadInfo()
    {
        boolean rsp = true;
        
        flush();
        try {
            // Short timeouts apply to these queries; the checksum query still raises its own to
            // 5000 ms and then puts these back.
            if (useWifi)
                wifi.setTimeout(1000);
            else
            {
                port.setTimeoutRx(300);
                port.setTimeoutTx(300);
            }
            
            // Queries stop at the first failure, in this order: part number, hardware
            // compatibility, user hardware ID, software version, checksum. The part number must
            // come first because RfWriteRead picks the flash addresses for the user ID and version
            // from blPartNumber.
            rsp = RfWriteRead(RF_COMMAND_BL_PART_NUMBER);
            if (rsp)
            {
                blPartNumber = result;
                rsp = RfWriteRead(RF_COMMAND_HW_COMPAT);
                if (rsp)
                {
                    hwID = result;
                    rsp = RfWriteRead(RF_COMMAND_USER_HW_ID);
                    if (rsp)
                    {
                        userHwID = result;
                        rsp = RfWriteRead(RF_COMMAND_USER_SW_VERSION);
                        if (rsp)
                        {
                            swVersion = result;
                            rsp = RfWriteRead(RF_COMMAND_CHECKSUM);
                            if (rsp)
                            {
                                // Each field is set only when its own query succeeds, so after a
                                // failure the later fields keep their previous values.
                                checksum = result;
                            }
                        }
                    }
                }
            }
        } catch (IOException ioe)
        {
            logger.log(Level.INFO, "IO Exception for writing packet\r\n");
            rsp = false;
        }
        
        return rsp;
        
    }

    private void flush()
    {
        // Reads and discards the count of bytes pending when it starts, in chunks of at most
        // COMM_BUFFER_SIZE into readBuffer, so 5000 pending bytes are read as 4096 then 904. Bytes
        // arriving during the loop are left, and errors are logged and ignored.
        int bytesAvailable;
        int bytesToRead;
       
        try {
            if (useWifi)
                bytesAvailable = wifi.rxReadyCount();
            else
                bytesAvailable = port.rxReadyCount();
            
            if (bytesAvailable > 0)
            {
                do
                {
                    bytesToRead = bytesAvailable;
                    if (bytesAvailable > COMM_BUFFER_SIZE) bytesToRead = COMM_BUFFER_SIZE;
                    
                    if (useWifi)
                        wifi.read(readBuffer, 0, bytesToRead);
                    else
                        port.getData(readBuffer, 0, bytesToRead);
                    
                    bytesAvailable -= bytesToRead;
                    
                } while (bytesAvailable > 0);
            }

        } catch (IOException ioe)
        {
            logger.log(Level.INFO, "Failed to flush comm buffer.\r\n");
        }
    }
}
