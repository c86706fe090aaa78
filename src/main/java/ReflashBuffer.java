/**
 * Holds a byte array and its used length. The empty constructor allocates 8192 bytes with length
 * zero; the other constructor and Update allocate exactly dataLen bytes and copy that many from
 * the input.
 */
public class ReflashBuffer {
    public byte [] data;        // Complete packet buffer
    public int len;
    private final int BUFFER_LEN = 8192;
    
    // Constructors
    public ReflashBuffer()
    {
        data = new byte [BUFFER_LEN];
        len = 0;
    }
    
    public ReflashBuffer(byte [] dataIn, int dataLen)
    {
        data = new byte [dataLen];
        len = dataLen;
        System.arraycopy(dataIn, 0, data, 0, dataLen);
    }
    
    public void Update (byte [] dataIn, int dataLen)
    {
        data = new byte [dataLen];
        len = dataLen;
        System.arraycopy(dataIn, 0, data, 0, dataLen);
    }
}
