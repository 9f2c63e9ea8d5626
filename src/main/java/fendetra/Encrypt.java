/*
 * Holds the result state for native encryption calls in the CC_encrypt library: an error code,
 * messages, the output in envelopedbuf, and random bytes in randombuf. Each setter replaces its
 * buffer with a fresh copy of the first given number of bytes.
 */
package fendetra;

public class Encrypt
{
    public int errcode = 0;

    public String errmessage;
    public String errdetailmessage;

    public byte[] envelopedbuf;
    public int    envelopedlen;
    public byte[] randombuf;

    static {
        System.loadLibrary("CC_encrypt");
    }

    public native int EncEnvelopedData(byte[] Signdata,int Sigenlen, byte[] cert, int certlen);
    public native int EncryptData(byte[] sidea, int sideaLen, String sLogParam);
    public native int EncryptData2(byte[] sidea, int sideaLen, String sLogParam,int nGubun);
    public native int EncryptDataSessionKeyIV(byte[] sidea, int sideaLen, byte[] sKEY, byte[] sIV, int sKEYLen, int sIVLen);
    public native int EncryptDataWithKey(byte[] sidea, byte[] keyData);

    public native int MakeRandomNumber(int randomLen);
    public native int EncryptDataRandom(byte[] sidea, int sideaLen);

    /**
     * Fills envelopedbuf, despite the parameter name; envelopedlen is left unchanged, and an
     * oversized length throws.
     */
    public void sendByteArrayResults(byte [] contentbuf,int contentlen){
        this.envelopedbuf = new byte[contentlen];
        System.arraycopy(contentbuf,0,this.envelopedbuf,0,contentlen);
    }

    /**
     * Copies the first length bytes into a new randombuf.
     */
    public void sendByteArrayResultsrandombuf(byte [] content,int length){
        this.randombuf = new byte[length];
        System.arraycopy(content,0,this.randombuf,0,length);
    }



    private String m_ConfPath;

    /**
     * A null argument throws; any other value is stored unchanged.
     */
    public void SetConfPath(String m_ConfPath)
    {
        if(m_ConfPath.equals(""))
            this.m_ConfPath = "";
        else
            this.m_ConfPath = m_ConfPath;
    }
    /**
     * Returns the empty string for an unset path.
     */
    public String GetConfPath()
    {
        if(m_ConfPath == null)
            return "";
        if(m_ConfPath.equals(""))
            return "";
        if(m_ConfPath.length() == 0)
            return "";
        return m_ConfPath;
    }
    
}
