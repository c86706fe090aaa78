/*
 * Stand-in for the commercial serial-port library's local port: only the members that
 * ReflashComm calls, handing the work on to jSerialComm.
 */
package Serialio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one jSerialComm port in sp, which stays null until open succeeds and again after close.
 * Open first closes any port already held. It then applies the stored receive and transmit
 * timeouts, so timeouts set before open still take effect. The configure, DTR, read, write, drain
 * and break calls all reach the port through portOpen, so calling any of them before open or after
 * close throws an IOException.
 */
public class SerialPortLocal
{
    private com.fazecast.jSerialComm.SerialPort sp = null;
    private SerialConfig config = new SerialConfig();
    private int timeoutRx;
    private int timeoutTx;

    public void setConfig(SerialConfig config)
    {
        this.config = config;
    }

    public void open() throws IOException
    {
        close();
        try {
            sp = com.fazecast.jSerialComm.SerialPort.getCommPort(config.portName);
        } catch (com.fazecast.jSerialComm.SerialPortInvalidPortException ex) {
            throw new IOException("No such port: " + config.portName, ex);
        }
        if (!sp.openPort())
        {
            sp = null;
            throw new IOException("Could not open " + config.portName);
        }
        setTimeouts();
    }

    // Applies bit rate, data bits, parity and flow control.
    public void configure(SerialConfig config) throws IOException
    {
        this.config = config;
        int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
        if (config.hardFlow)
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED | com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if (config.handshake != 0)
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        if (!portOpen().setComPortParameters(config.bitRate, config.dataBits, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, config.parity)
                || !sp.setFlowControl(flow))
            throw new IOException("Could not configure " + config.portName);
    }

    // A pseudo terminal has no modem lines, so a refused DTR is not an error.
    public void setDTR(boolean on) throws IOException
    {
        if (on)
            portOpen().setDTR();
        else
            portOpen().clearDTR();
    }

    public void setTimeoutRx(int ms) throws IOException
    {
        timeoutRx = ms;
        setTimeouts();
    }

    public int getTimeoutRx()
    {
        return timeoutRx;
    }

    public void setTimeoutTx(int ms) throws IOException
    {
        timeoutTx = ms;
        setTimeouts();
    }

    public void putData(byte [] data, int off, int len) throws IOException
    {
        if (portOpen().writeBytes(data, len, off) != len)
            throw new IOException("Write failed on " + config.portName);
    }

    // Blocks until len bytes have come or the receive timeout has run out; returns the count read.
    public int getData(byte [] data, int off, int len) throws IOException
    {
        int n = portOpen().readBytes(data, len, off);
        if (n < 0)
            throw new IOException("Read failed on " + config.portName);
        return n;
    }

    public int rxReadyCount() throws IOException
    {
        int n = portOpen().bytesAvailable();
        if (n < 0)
            throw new IOException("Port lost: " + config.portName);
        return n;
    }

    // Returns once the written bytes have left the port.
    public void txDrain() throws IOException
    {
        while (portOpen().bytesAwaitingWrite() > 0)
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                throw new IOException("Interrupted while draining " + config.portName, ex);
            }
        }
    }

    public void sendBreak(int ms) throws IOException
    {
        if (!portOpen().setBreak())
            throw new IOException("Break refused on " + config.portName);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        sp.clearBreak();
    }

    public void close() throws IOException
    {
        if (sp != null)
        {
            sp.closePort();
            sp = null;
        }
    }

    // The ports jSerialComm finds, then the comma-separated names in the property serialio.ports.
    public static String [] getPortList() throws IOException
    {
        List<String> names = new ArrayList<>();
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            names.add(p.getSystemPortName());
        for (String name : System.getProperty("serialio.ports", "").split(","))
            if (!name.isEmpty())
                names.add(name);
        return names.toArray(new String [0]);
    }

    private com.fazecast.jSerialComm.SerialPort portOpen() throws IOException
    {
        if (sp == null)
            throw new IOException("Port not open");
        return sp;
    }

    private void setTimeouts()
    {
        if (sp != null)
            sp.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutRx, timeoutTx);
    }
}
