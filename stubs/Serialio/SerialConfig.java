/*
 * Stand-in for the commercial serial-port library's configuration class: only the members that
 * ReflashComm calls. SerialPortLocal applies it through jSerialComm.
 */
package Serialio;

public class SerialConfig
{
    // Bit rates and data bits are chosen by index, as in the library's own tables.
    static final int [] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400,
        57600, 115200, 230400, 460800, 921600};
    static final int [] DATA_BITS = {5, 6, 7, 8};

    int bitRate = BIT_RATES[9];
    int dataBits = 8;
    boolean hardFlow;
    int parity;         // 0 = none
    int handshake;      // 0 = none
    int txLen;
    String portName = "";

    public void setBitRate(int index)
    {
        bitRate = BIT_RATES[index];
    }

    public void setDataBits(int index)
    {
        dataBits = DATA_BITS[index];
    }

    public void setHardFlow(boolean on)
    {
        hardFlow = on;
    }

    public void setParity(int parity)
    {
        this.parity = parity;
    }

    public void setHandshake(int handshake)
    {
        this.handshake = handshake;
    }

    public void setTxLen(int len)
    {
        txLen = len;
    }

    public int getTxLen()
    {
        return txLen;
    }

    public void setPortName(String name)
    {
        portName = name;
    }
}
