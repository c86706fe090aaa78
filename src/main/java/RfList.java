import java.util.ArrayList;
import java.util.List;

public class RfList {
    public List<ReflashBuffer> rfList = new ArrayList<>();
    private final int PACKET_HEADER_LEN = 10;       // Start packet and additional information in set packet
    public int elements;
    
    public RfList()
    {
        elements = 0;
    }
    
    // Add a code block to the reflash data list
    public void Add(byte [] data, int len)
    {
        // Copies len + 10 bytes, so data must hold the 10-byte header and the payload. Bytes 6 to
        // 9 then get len in big-endian order, so 300 gives 00 00 01 2C.
        ReflashBuffer buffer = new ReflashBuffer(data, len + PACKET_HEADER_LEN);
        buffer.data[6]  = (byte)((len >> 24) & 0xff);
        buffer.data[7]  = (byte)((len >> 16) & 0xff);
        buffer.data[8]  = (byte)((len >> 8) & 0xff );
        buffer.data[9]  = (byte)(len & 0xff);
        elements ++;
        rfList.add(buffer);
    }
   
    // Retrieve a complete packet from the list
    public ReflashBuffer Index(int index)
    {
        // Returns null past the end; a negative index still throws.
        if (index >= rfList.size())
            return null;
        
        return rfList.get(index);
    }
}
