/*
 * Holds the result state for native decryption calls in the CC_decrypt library: an error code,
 * messages, and the output in contentbuf, which sendByteArrayResults replaces with a copy. The
 * configuration path is kept with the same rules as in Certificate.
 */
package fendetra;

public class Decrypt
{
    public int errcode = 0;

    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int    contentlen;


    static {
        System.loadLibrary("CC_decrypt");
    }

    public native int DecEnvelopedData(byte[] r, int rLen,byte[] eKey, int eKeyLen, byte[] pKEY, int pKEYLen);
    public native int DecryptData(byte[] rsidea, int rsideaLen, String sLogParam);
    public native int DecryptData2(byte[] rsidea, int rsideaLen, String sLogParam,int nGubun);
	public native int DecryptDataSessionKeyIV(byte[] rsidea, int rsideaLen, byte[] sKEY, byte[] sIV, int sKEYLen, int sIVLen);
	public native int DecryptDataWithKey(byte[] rsidea, byte[] keyData);
	public native int DecryptDataRandom(byte[] rsidea, int rsideaLen);

	public native int GetRFromEnvelnEncData(String pEnvelopedFile, String pEncryptedFile,byte[] prikey, byte[] pRand, int pRandLen);

	/**
	 * Copies the first contentlen bytes into a new array. The contentlen field is not updated, and
	 * an oversized length throws.
	 */
	public void sendByteArrayResults(byte [] contentbuf,int contentlen){
		this.contentbuf = new byte[contentlen];
		System.arraycopy(contentbuf,0,this.contentbuf,0,contentlen);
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
