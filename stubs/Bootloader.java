/*
 * Stand-in for the instrument's bootloader, so that Read Info, Reflash and the network link can be
 * tried without an instrument. It answers the frames that ReflashComm sends:
 *   java -cp target/reflash.jar Bootloader <device end of a pty pair> [one-wire] [part number] [hardware ID]
 *   java -cp target/reflash.jar Bootloader wifi [part number] [hardware ID]
 * Part number and hardware ID default to 17.
 */
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bootloader
{
    private static final int UDP_PORT = 24869;
    private static final int TCP_PORT = 24870;
    private final int STATUS_SUCCESS = 1;

    // Sparse flash map; addresses that are not in it read as erased (0xFF).
    final Map<Long, Byte> flash = new ConcurrentHashMap<>();
    private final int partNumber;
    private final int hwID;

    public Bootloader(int partNumber, int hwID)
    {
        this.partNumber = partNumber;
        this.hwID = hwID;
    }

    // Serves frames until the stream ends. In one-wire mode every byte received is echoed first.
    public void serve(InputStream in, OutputStream out, boolean oneWire) throws IOException
    {
        while (true)
        {
            if (next(in, out, oneWire) != 0x55)
                continue;
            int cmd = next(in, out, oneWire);
            int status = 0;
            int value = 0;
            switch (cmd)
            {
                case 0x00:  // program packet: address, length, data
                    long address = read(in, out, oneWire, 4) & 0xFFFFFFFFL;
                    int len = read(in, out, oneWire, 4);
                    for (int i = 0; i < len; i++)
                        flash.put(address + i, (byte) next(in, out, oneWire));
                    status = 'B';
                    break;
                case 0x01:  // reset: no reply
                    continue;
                case 0x02:  // checksum
                    for (byte b : flash.values())
                        value += b & 0xff;
                    break;
                case 0x03:  // erase
                    flash.clear();
                    break;
                case 0x04:  // hardware ID
                    value = hwID;
                    break;
                case 0x07:  // read flash
                    address = read(in, out, oneWire, partNumber < 10 ? 3 : 4) & 0xFFFFFFFFL;
                    for (int i = 0; i < 4; i++)
                        value = (value << 8) | (flash.getOrDefault(address + i, (byte) 0xFF) & 0xff);
                    break;
                case 0x08:  // bootloader part number
                    value = partNumber;
                    break;
                case 0x09:  // status
                    value = STATUS_SUCCESS;
                    break;
            }
            out.write(new byte [] {0x55, (byte) cmd, (byte) status, (byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8), (byte) value, 0, 0});
            out.flush();
        }
    }

    private int next(InputStream in, OutputStream out, boolean oneWire) throws IOException
    {
        int b = in.read();
        if (b < 0)
            throw new EOFException("Link closed");
        if (oneWire)
            out.write(b);
        return b;
    }

    // Big-endian value of count bytes
    private int read(InputStream in, OutputStream out, boolean oneWire, int count) throws IOException
    {
        int value = 0;
        for (int i = 0; i < count; i++)
            value = (value << 8) | next(in, out, oneWire);
        return value;
    }

    // Serves the device end of a pty pair; plain file streams work on a pty.
    public void serveDevice(String path, boolean oneWire) throws IOException
    {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path))
        {
            serve(in, out, oneWire);
        }
    }

    // Waits for a discovery datagram, connects back to its sender and serves that link until it ends.
    public void serveWifi() throws IOException
    {
        try (DatagramSocket udp = new DatagramSocket(UDP_PORT))
        {
            byte [] buffer = new byte [64];
            while (true)
            {
                DatagramPacket discovery = new DatagramPacket(buffer, buffer.length);
                udp.receive(discovery);
                try (Socket link = new Socket(discovery.getAddress(), TCP_PORT))
                {
                    link.setTcpNoDelay(true);
                    System.out.println("Connected to " + discovery.getAddress().getHostAddress() + " port " + TCP_PORT);
                    serve(link.getInputStream(), link.getOutputStream(), false);
                }
                catch (IOException ex)
                {
                    System.out.println("Link ended: " + ex.getMessage());
                }
            }
        }
    }

    public static void main(String [] args) throws IOException
    {
        boolean oneWire = false;
        int [] ids = {17, 17};
        int n = 0;
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].equals("one-wire"))
                oneWire = true;
            else
                ids[n++] = Integer.decode(args[i]);
        }
        Bootloader bootloader = new Bootloader(ids[0], ids[1]);
        if (args[0].equals("wifi"))
            bootloader.serveWifi();
        else
        {
            try
            {
                bootloader.serveDevice(args[0], oneWire);
            }
            catch (IOException ex)
            {
                System.out.println("Link ended: " + ex.getMessage());
            }
        }
    }
}
