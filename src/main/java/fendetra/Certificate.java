/*
 * Validates a signed certificate through native methods, and gathers their inputs on the Java
 * side: a key file and a cached CA chain from a configuration directory, plus a CRL fetched over
 * LDAP when requested. ValidateCert calls ExtractCertInfo, then reads errcode and the fields
 * issuer, subject and distributionPoint. It reports every outcome through errcode and errmessage,
 * which the helpers write as well. When no chain file exists for the issuer, makeCapubs fetches
 * the issuing CA's certificate and that CA's own issuer certificate over JNDI, then writes them to
 * disk as one DER sequence. connection, search and disconnect share the ctx field and must run in
 * that order.
 */
package fendetra;

import com.fendetra.asn1.ASN1EncodableVector;
import com.fendetra.asn1.ASN1Object;
import com.fendetra.asn1.DERSequence;
import com.fendetra.proxy.ldap.JDAPSearchRequest;
import com.fendetra.proxy.ldap.JDAPUnbindRequest;
import com.fendetra.proxy.ldap.LDAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Certificate
{
    /**
     * ValidateCert reads issuer, subject and distributionPoint from these fields after calling
     * ExtractCertInfo.
     */
    public String version;
    public String serial;
    public String issuer;
    public String subject;
    public String subjectAlgId;
    public String from;
    public String to;
    public String signatureAlgId;
    public String pubkey;
    public String signature;
    public String issuerAltName;
    public String subjectAltName;
    public String keyusage;
    public String policy;
    public String basicConstraint;
    public String policyConstraint;
    public String distributionPoint;
    public String authorityKeyId;
    public String subjectKeyId;

    public String errmessage;
    public String errdetailmessage;

    /**
     * Zero means success and ValidateCert returns this value. Java-side failures set 145 for a
     * missing or out-of-place file, 22020098 when the CRL socket fails, and 22020100 when a CRL
     * lookup fails.
     */
    public int errcode = 0;

    /**
     * Each buffer is replaced with a fresh copy by its matching sendByteArrayResults method; those
     * methods never set the length field beside it.
     */
    public byte[] contentbuf;
    public int    contentlen;

    public byte[] certbuf;
    public int    certlen;

    public byte[] prikeybuf;
    public int    prikeylen;
    public byte[] capubsbuf;
    public int    capubslen;
    public byte[] pfxbuf;
    public int    pfxlen;

    /**
     * Native entry points in the CC_certificate library; of these, ValidateCert calls only
     * ExtractCertInfo and ValidateCertCaPubsCRL.
     */
    public native int ExtractCertInfo(byte[] SignData,int SignLen);
    public native int ValidateCertCaPubs(byte[] signData,int signLen,String pPolicy,int Flag,byte[] crl,byte[] caPubs);
    public native int ValidateCertCaPubsCRL(byte[] signData,int signLen,String pPolicy,int Flag,byte[] crl,byte[] caPubs, byte[] extracrl);
    public native int ValidateCertOCSP(byte[] signData,int signLen,String pPolicy,int Flag,byte[] ocsp, byte[] caPubs);
    public native int VerifyVID(byte[] chRealName,int nRealNameLen,byte[] chVIDRandom,int nVIDRandomLen,String pVID);

    public native int GetCertFromLdap(String pLdapDirectoryDN,int nLdapDirectorySvrPort);
    public native int CCMakePfx(byte[] pbCert, int dwCertSize, byte[] pbPriKey,int dwPriKeySize, byte[] pbCapubs,int dwCapubsSize, byte[] pbPfxBuf, int dwPfxBufSize);
    public native int CCParsePfx(byte[] pbPfxBuf, int dwPfxBufSize, byte[] pbParseInfo, int dwParseInfoSize);

    public native int ValidateCertEx(byte[] signData,int signLen,String pPolicy,int Flag,byte[] ByteArrayCapubs, int ByteArrayCapubsLen);
    public native int ValidateCertExOCSP(byte[] signData,int signLen,String pPolicy,int Flag,byte[] ocsp, int ocsplen, byte[] ByteArrayCapubs, byte[] ByteArrayLdapCrl);

    /**
     * When empty or unset, ValidateCert falls back to an OS-dependent default directory.
     */
    private String m_ConfPath;
    /**
     * Stays -1 until SetRevocationInfo receives a non-negative code.
     */
    private int    m_nRevocationReasonCode = -1;
    private String m_RevocationDate;
    public  byte[] m_ocspRequestMessage;

    static {
         // Runs once when the class initialises; if the library is not on java.library.path,
         // loading throws UnsatisfiedLinkError and no native method can be used.
         System.loadLibrary("CC_certificate");
    }

    /**
     * Returns errcode: 0 on success, a value left by a native call, or a Java-side code. Flag 1
     * also fetches a CRL from the LDAP host in distributionPoint before validating; for any other
     * Flag, crl stays null.
     */
    public int ValidateCert(byte[] signData, int signLen, String pPolicy, int Flag)
    {    
        String SepChar = System.getProperty("file.separator");
		String osName  = System.getProperty("os.name").toLowerCase(); 

        String useCconf = "";
		
        // The directory is either the configured path or a fixed default under Program Files on
        // Windows or /usr/local elsewhere. It always ends with the separator, so file names can be
        // appended directly.
        if (!"".equals(GetConfPath().trim())) {
			useCconf = GetConfPath() + SepChar;

		}else if (osName.indexOf("windows") > -1) {
			useCconf = "C:" + SepChar + "Program Files" + SepChar + "NPKI" + SepChar;

		}else{
			useCconf = SepChar + "usr" + SepChar + "local" + SepChar + "NPKI" + SepChar;
		}

		File file = new File(useCconf);

		byte [] oneBuf;

		String CCLICENSE_path = useCconf + "CCLicense.key";
		if (file.exists()) {
			File file2 = new File( CCLICENSE_path);
			if (file2.exists()){
				oneBuf = readFile(CCLICENSE_path);				
			}			
		}

		// Chain files live under CAPUBS, one per issuer, each named after the issuer string with a
		// .cpb suffix.
		String path =useCconf + "CAPUBS"+SepChar;

		ExtractCertInfo(signData,signLen);
		if (errcode == 0) {
			String capubsPath = path + this.issuer + ".cpb";
			// The issuer string comes from the certificate and is used as a file name. If its
			// canonical path falls outside CAPUBS, for example because it contains '..' or
			// separators, the method stops with error 145 before any file is touched.
			if (!isWithinDirectory(path, capubsPath)) {
				errcode = 145;
				errmessage = "File Status Error [" + capubsPath + "]";
				return errcode;
			}

			byte[] crl = null;
			byte[] capubs = null;
			if(Flag == 1)
			{
				// fetch the CRL from the LDAP server named in the distribution point
				if (this.distributionPoint.lastIndexOf("/") < 0) {
					errcode = 22020100;
					errmessage = "ldap_search_s Fail. [usercertdn:" + subject + "]";
					return errcode;
				}
				String server = this.distributionPoint.substring(this.distributionPoint.indexOf("=") + 1,this.distributionPoint.lastIndexOf("/"));
				String dn = this.distributionPoint.substring(this.distributionPoint.lastIndexOf("/") + 1,this.distributionPoint.length());
				if (dn.indexOf("?") > -1) dn = dn.substring(0, dn.indexOf("?"));
				if (server.indexOf(":389") == -1) server = server + ":389";
				crl = LDAPSearch(server, dn, "crl");
				if (crl == null) {
					// Code 22020098 means LDAPSearch could not connect, and its own message is
					// kept. Any other null result, such as a reply that cannot be split, becomes
					// 22020100.
					if (errcode != 22020098) {
						errcode = 22020100;
						errmessage = "ldap_search_s Fail. [usercertdn:" + subject + "][destdn:" + dn + "][" + server + "]";
					}
					return errcode;
				}

			}

			File file2 = new File( capubsPath);

			// If the cached chain is absent, makeCapubs builds and caches one. A null result from
			// makeCapubs leads to error 145 below.
			if (file2.exists()){
				capubs = readFile(capubsPath);				
			}else {
				capubs = makeCapubs(capubsPath, path);				
			}

			if(capubs != null)
			{
				file = new File(CCLICENSE_path);

				// Without the key file, validation does not run and the result is error 145.
				if(file.exists())
				{
					File in = new File(file.getPath());
					
					oneBuf = readFile(in.getPath());
				
					// The native call reports its outcome through errcode; its return value is not
					// used.
					ValidateCertCaPubsCRL(signData,signLen,pPolicy,Flag,oneBuf,capubs,crl);
					
					// cached CA chain is stale: rebuild it and validate again
					if(errcode == -60107 || errcode == -60108){						
						// makeCapubs overwrites the cache file before this retry, so later
						// validations start from the rebuilt chain.
						ValidateCertCaPubsCRL(signData,signLen,pPolicy,Flag,oneBuf,makeCapubs(capubsPath, path),crl);	
					}
				}
				else {
					errcode = 145;
					errmessage = "File Status Error [" + CCLICENSE_path + "]";
				}				
			}else {
				errcode = 145;
				errmessage = "File Status Error [" + capubsPath + "]";
			}
		}
		return errcode;
    }

	/**
	 * Canonical paths resolve '..' and symbolic links before the prefix test. Appending the
	 * separator stops a sibling such as CAPUBS2 from matching CAPUBS. A failure to canonicalise
	 * counts as outside.
	 */
	private static boolean isWithinDirectory(String base, String target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// builds the CA chain (issuer cert and its issuer's cert) from LDAP and caches it on disk
	private byte[] makeCapubs (String capubsPath, String path){
		// Any exception ends in the catch below and returns null. For instance, if the CA
		// certificate is not found, caCert is null, caCert.length throws, and no file is written.
		byte[] retval = null; 
		try {
		// The issuing CA's certificate is looked up under the issuer DN, on the server named in
		// the distribution point; unlike the CRL path, no port is appended here.
		String server = this.distributionPoint.substring(this.distributionPoint.indexOf("=") + 1, this.distributionPoint.lastIndexOf("/"));
		String dn = this.issuer;

			connection(server);

			byte[] caCert = search(dn, "cert");

			disconnect();

			// A separate Certificate parses the CA certificate so this object's fields stay those
			// of the certificate being validated. Its distributionPoint and issuer then locate the
			// next certificate up the chain.
			Certificate ca = new Certificate();
			ca.ExtractCertInfo(caCert, caCert.length);

			server = ca.distributionPoint.substring(ca.distributionPoint.indexOf("=") + 1,ca.distributionPoint.lastIndexOf("/"));
			dn = ca.issuer;

			connection(server);

			byte [] rootCert = search(dn, "cert");

			disconnect();
			byte[] retAsn = null;
			ASN1Object capubsObject = null;			
			try {
				capubsObject = ASN1Object.fromByteArray(caCert);
				ASN1Object capubsObject2 = ASN1Object.fromByteArray(rootCert);

				ASN1EncodableVector capubsVector = new ASN1EncodableVector();

				capubsVector.add(capubsObject);
				capubsVector.add(capubsObject2);

				// The encoding is SEQUENCE { issuing CA certificate, that CA's issuer certificate
				// }, in that order.
				retAsn = new DERSequence(capubsVector).getEncoded();
			} catch (IOException e) {
				e.printStackTrace();
			}

			File capubsDir = new File(path);
			if (!capubsDir.exists()) {
				// mkdir creates only the last directory, so the configuration directory itself
				// must already exist.
				capubsDir.mkdir();
			}

			retval = retAsn;
			writeFile(capubsPath, retAsn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			disconnect();
		}
		return retval;
	}

	/**
	 * Copies the first contentlen bytes into a new array, so later changes to the argument do not
	 * reach the field. Throws if contentlen exceeds the argument's length.
	 */
	public void sendByteArrayResults(byte [] contentbuf,int contentlen){
		this.contentbuf = new byte[contentlen];
		System.arraycopy(contentbuf,0,this.contentbuf,0,contentlen);
	}

	public void sendByteArrayResultsCert(byte [] certbuf,int certlen){
		this.certbuf = new byte[certlen];
		System.arraycopy(certbuf,0,this.certbuf,0,certlen);
	}
	
    public void sendByteArrayResultsPrikey(byte [] prikeybuf,int prikeylen) {
        this.prikeybuf = new byte[prikeylen];
        System.arraycopy(prikeybuf,0,this.prikeybuf,0,prikeylen);
    }

    public void sendByteArrayResultsCapubs(byte [] capubsbuf,int capubslen) {
        this.capubsbuf = new byte[capubslen];
        System.arraycopy(capubsbuf,0,this.capubsbuf,0,capubslen);
    }
    
    public void sendByteArrayResultsPfx (byte [] pfxbuf, int pfxlen) {
        this.pfxbuf = new byte[pfxlen];
        System.arraycopy(pfxbuf,0,this.pfxbuf,0,pfxlen);
    }


    /**
     * A null argument throws NullPointerException; any other value, empty included, is stored
     * unchanged.
     */
    public void SetConfPath(String m_ConfPath)
    {
        if(m_ConfPath.equals(""))
            this.m_ConfPath = "";
        else
            this.m_ConfPath = m_ConfPath;
    }

    /**
     * Returns the empty string for an unset path, which ValidateCert takes as a request for the
     * default directory.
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
	
	/**
	 * Sizes the array by available(), which for a local file is its remaining length. Returns null
	 * and prints the error when the file cannot be opened or read.
	 */
	private byte[] readFile(String CCPath) {

		FileInputStream input = null;

		try {
			input = new FileInputStream(new File(CCPath));
			byte[] temp = new byte[input.available()];
			input.read(temp);
			return temp;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("readFile FileNotFoundException : " + e.getMessage());
			return null;

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("readFile IOException : " + e.getMessage());
			return null;

		} finally {

			try {
				if (input != null)
					input.close();
			} catch (IOException e) {}
		}

	}

	/**
	 * Creates or truncates the file. Errors are only printed and never reach the caller.
	 */
	private void writeFile(String capubsPath, byte [] capubs) {
		File capubsFile = new File(capubsPath);

		FileOutputStream output = null;

		try {			
			output = new FileOutputStream(capubsFile);
			output.write(capubs, 0, capubs.length);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("writeFile FileNotFoundException : " + e.getMessage());

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("writeFile IOException : " + e.getMessage());

		} finally {
			try {
				output.close();
			} catch (IOException e) {}
		}

	}

	/**
	 * Holds whatever context the last successful connection opened; search uses it.
	 */
	private DirContext ctx = null;
	
	/**
	 * Opens a JNDI context to the given LDAP URL with empty principal and credentials. On failure
	 * it returns false and leaves ctx as it was.
	 */
	private boolean connection(String LdapServer){
		Properties env = new Properties();

		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.setProperty(Context.PROVIDER_URL, LdapServer);
		env.setProperty(Context.SECURITY_PRINCIPAL, "");
		env.setProperty(Context.SECURITY_CREDENTIALS, "");

		try {
			ctx = new InitialDirContext(env);    
		} catch (NamingException e) {			
			System.out.println("LDAP\ufffd\ufffd b\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd4\u03f4\ufffd.\n\ufffd\u05bc\u04bf\ufffd \ufffd\ufffd\u01ae\ufffd\ufffd \u022e\ufffd\ufffd\ufffd\ufffd \ufffd\u05bc\ufffd\ufffd\ufffd.");
			return false;
		}

			return true;
	}

	/**
	 * Closes ctx if set but does not reset it to null. makeCapubs calls this after each search and
	 * again in its finally block.
	 */
	private String disconnect() {
		
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		return "LDAP \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ~\ufffd\ufffd\u01fe\ufffd4\u03f4\ufffd.";
	}

	// returns the largest value of the requested attribute found at the given DN
	private byte[] search(String dn, String type) {


		SearchControls controls = new SearchControls();
		// OBJECT_SCOPE reads only the entry at dn itself, and the filter accepts any entry.
		controls.setSearchScope(SearchControls.OBJECT_SCOPE);

		NamingEnumeration sr;

		Attributes as = null;

		String filter = "(objectClass=*)";

		byte [] max = null;
		String att = "";
	
		// An unrecognised type leaves att empty. Every attribute name contains the empty string,
		// so the values of all attributes would then be compared.
		if ("crl".equals(type)) {
			att = "certificaterevocationlist";
		} else if ("arl".equals(type)) {
			att = "authorityrevocationlist";
		} else if ("cert".equals(type)) {
			att = "cacertificate";
		}
		try {
			sr = ctx.search(dn, filter, controls);

			while (sr.hasMore()) {
				SearchResult r = (SearchResult) sr.next();				
				as = r.getAttributes();
				
				NamingEnumeration ids = as.getIDs();

				while (ids.hasMore()) {
					String ATTRNAME = (String) ids.next();
					// Matching is by case-insensitive substring, so names with options such as
					// ';binary' still match.
					if (ATTRNAME.toLowerCase().indexOf(att) > -1) {
						if (as.get(ATTRNAME) != null) {
							for (int i = 0; i < as.get(ATTRNAME).size(); i++) {
								// Each value is cast to byte[]. Among several values the longest
								// is kept, and the first one wins a tie.
								byte[] data = (byte[]) as.get(ATTRNAME).get(i);
								
								if (max == null) {
									max = data;
								}
								if (max.length < data.length) {
									max = data;
								}
							}
						}
					}
				}
			}
		} 
		catch (NamingException e) {
			// A naming failure returns null, discarding any value already found.
			max = null;
		}
		 return max;
	}

	// anonymous base-scope LDAP search over a raw socket
	private byte[] LDAPSearch(String server,String dn,String type){
		byte[] max = null;
		String att = "";

		if ("crl".equals(type)){
			att = "certificaterevocationlist";
		} else if ("cert".equals(type)){
			att = "cacertificate";
		}

		Socket serv = null;
		InputStream ins = null;
		OutputStream outs = null;

		String ip = server.replaceAll("ldap://", "");

		try {

			String [] hostPort = ip.split(":");

			serv = new Socket();
			InetSocketAddress sockaddr =new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
			serv.setSoLinger(true, 5000);
			// Each blocking read on the socket gives up after 4500 ms.
			serv.setSoTimeout(4500); 
			serv.connect(sockaddr);
			
			ins = serv.getInputStream();
			outs = serv.getOutputStream();

			JDAPSearchRequest searchRequest = new JDAPSearchRequest(dn , 0, 0, 1000, 0, false, "(objectClass=*)", new String[]{att});

			LDAPMessage ldapmessage = new LDAPMessage(3, searchRequest);

			ldapmessage.write(outs);

			// Returns the attribute value bytes, or null when the reply cannot be split as
			// read_data_LDAP expects.
			max = read_data_LDAP(ins);		

			ldapmessage = new LDAPMessage(2, new JDAPUnbindRequest());

			ldapmessage.write(outs);		
		} catch (IOException e) {
			// Covers connect and write failures. ValidateCert keeps both this code and this
			// message.
			errcode =22020098;
			errmessage = "ldap_simple_bind_s Fail. [usercertdn:" + subject + "][destdn:" + dn + "][" + ip + "]";
		}finally{
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception ee) {}
			}
			if (outs != null) {
				try {
					outs.close();
				} catch (Exception ee) {}
			}
			if (serv != null) {
				try {
					serv.close();
					serv = null;
				} catch (Exception ee) {}
			}
		}
		return max;
	}

	/**
	 * Reads until end of stream or until the running total is exactly 75 bytes, and fails after
	 * ten zero-length reads. Worked example: the bytes 'AB\r\nCD' give hex '41420d0a4344', whose
	 * last part '4344' decodes back to 'CD'.
	 */
	private byte[] read_data(InputStream is) {

		int nRead = 0;
		int nTotal = 0;
		ByteArrayOutputStream byteBuffer = null;
		byte[] readbyte = new byte[1024 * 2];
		byte[] data = null;

		try {

			byteBuffer = new ByteArrayOutputStream();

			int i = 0;
		
			while ((nRead = is.read(readbyte)) != -1) {
			
				if (nRead == 0) {
					i++;
					if (i == 10)
						throw new IOException("inputstream-read-retry-count( "+ i + ") exceed !");
				}

				if (nRead != 0) {
					nTotal += nRead;
					byteBuffer.write(readbyte, 0, nRead);
				}

				if (nTotal == 75)
					break;
			}

			byteBuffer.flush();
			data = byteBuffer.toByteArray();
		} catch (IOException ie) {
			ie = null;
		} finally {
			try {
				is = null;
				byteBuffer.close();
			} catch (IOException e) {
				e = null;
			}
		}
		is = null;
		// A read failure leaves data null, so null is returned without decoding.
		if (data != null) {
			// keep only what follows the last CRLF
			String hex = toHexString(data);
			String parts[] = hex.split("0d0a", -1);
			data = ascii2binary(parts[parts.length-1]);
		}
		return data;
	}

	private byte[] read_data_LDAP(InputStream is) {

		int nRead = 0;
		int nTotal = 0;
		ByteArrayOutputStream byteBuffer = null;
		byte[] header = new byte[2];
		byte[] lengthBytes;
		byte[] readbyte = new byte[2 * 1024];
		byte[] data = null;
		int length = 0 ;

		try {
			// the second byte holds the remaining message length, or the number of bytes that hold it
			is.read(header);
			// Worked example: for header 30 82, header[1] is negative, so 0x82 & 0x7F means two
			// length bytes follow, and 01 F4 gives length 500. For the short form 30 45, no length
			// bytes follow and the length is 69.
			lengthBytes = new byte[header[1] < 0 ? header[1] & 0x7F : 0];
			is.read(lengthBytes);
			length = header[1] < 0 ? 0 : header[1];
			for (byte b : lengthBytes)
				length = length << 8 | b & 0xFF;

			try {
				byteBuffer = new ByteArrayOutputStream();
				
				// Reads until at least length bytes have arrived or the stream ends. A read error
				// keeps nothing, because data is set only after the loop.
				while ((nRead = is.read(readbyte)) != -1) {

					if (nRead != 0) {
						nTotal += nRead;
						byteBuffer.write(readbyte, 0, nRead);
					}

					if (nTotal >= length)
						break;
				}

				byteBuffer.flush();
				data = byteBuffer.toByteArray();

			} catch (IOException ie) {
				ie = null;
			} finally {
				try {
					readbyte = null;
					header = null;
					byteBuffer.close();
				} catch (IOException e) {
					e = null;
				}
			}
			readbyte = null;
			header = null;
		} catch (IOException e) {

		}

		// ISO-8859-1 maps each byte to exactly one char, so getBytes with the same charset
		// restores the exact bytes of the chosen part.
		String text = data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
		if (text != null) {
			// the attribute value starts at the fourth DER SEQUENCE header with a long-form length
			String parts[] = text.split("(?=0[\u0081-\u0084])", 4);
			data = parts.length < 4 ? null : parts[3].getBytes(StandardCharsets.ISO_8859_1);
		}
		return data;
	}
	
	/**
	 * Worked example: '0d0A' becomes {0x0D, 0x0A}. Either case is accepted, an odd trailing digit
	 * is ignored, and any other character throws an Error rather than an exception.
	 */
	private byte[] ascii2binary (String ascii){
		if (ascii==null){
			return null;
		}

		byte[] result = new byte[ascii.length()/2];
		for(int i=0;i < ascii.length()/2 ; i++){
			byte a = 0;

			if( ( ascii.getBytes() [2*i]   >= '0' ) && ( ascii.getBytes()[2*i]   <= '9' )) a = (byte)( (ascii.getBytes()[2*i]  -'0') <<4);
			else if( ascii.getBytes()[2*i] >= 'a' && ascii.getBytes()[2*i] <='f' ) a = (byte)(( ascii.getBytes()[2*i]  -'a' + 10) << 4);
			else if( ascii.getBytes()[2*i] >= 'A' && ascii.getBytes()[2*i] <='F' ) a = (byte)(( ascii.getBytes()[2*i]  -'A' + 10) << 4);
			else throw new Error ("BAD format :"+ascii);

			if( ( ascii.getBytes()[2*i+1] >= '0' ) && ( ascii.getBytes()[2*i+1] <= '9' )) a += (byte)(ascii.getBytes()[2*i+1] -'0');
			else if( ascii.getBytes()[2*i+1] >= 'a' && ascii.getBytes()[2*i+1] <='f' ) a += (byte)(ascii.getBytes()[2*i+1] -'a' + 10);
			else if( ascii.getBytes()[2*i+1] >= 'A' && ascii.getBytes()[2*i+1] <='F' ) a += (byte)(ascii.getBytes()[2*i+1] -'A' + 10);
			else throw new Error ("BAD format :"+ascii);

			result[i] = a;
		}

		return result;
	}
		
	public static String toHexString( byte b[] ) {
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < b.length; i++ ) {
			// Worked example: adding 0x100 always gives three hex digits, so substring(1) keeps
			// two with a leading zero; byte 0x0A gives '10a', then '0a'.
			buffer.append( Integer.toHexString( 0x0100 + (b[i] & 0x00FF) ).substring( 1 ) );
		}
		return buffer.toString();
	}

	
    /**
     * A null date throws NullPointerException. A negative reason code keeps the previous code,
     * which starts at -1.
     */
    public void SetRevocationInfo(String m_RevocationDate, int m_nRevocationReasonCode)
    {
        if(m_RevocationDate.equals(""))
            this.m_RevocationDate = "";
        else
            this.m_RevocationDate = m_RevocationDate;

        if(m_nRevocationReasonCode >= 0)
            this.m_nRevocationReasonCode = m_nRevocationReasonCode;
    }
    /**
     * Returns the empty string when no date has been set.
     */
    public String GetRevocationDate()
    {
        if(m_RevocationDate == null)
            return "";
        if(m_RevocationDate.equals(""))
            return "";
        if(m_RevocationDate.length() == 0)
            return "";
        return m_RevocationDate;
    }

    public int GetRevocationReasonCode()
    {
        return m_nRevocationReasonCode;
    }
    
}
