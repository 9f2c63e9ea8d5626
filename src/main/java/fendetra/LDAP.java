/*
 * Keeps one shared JNDI directory context in a static field: connection opens it for a provider
 * URL, search reads from it, and disconnect closes it. search needs connection to have succeeded
 * first, as it uses the context directly. search reads a single entry and returns the longest byte
 * value among attributes whose ID matches the chosen type.
 */
package fendetra;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP CRL을 다운로드 받아 와서
 * 인증기관의 인증서를 선택하는 코드
 *
 */
public class LDAP
{
	/**
	 * Shared by all three methods; a failed connection leaves any earlier context in place.
	 */
	private static	DirContext ctx = null;	

	public static boolean connection(String LdapServerAddr)
	{
		String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

		Properties properties = new Properties();

		properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		properties.setProperty(Context.PROVIDER_URL, LdapServerAddr);
		properties.setProperty(Context.SECURITY_PRINCIPAL, "");
		properties.setProperty(Context.SECURITY_CREDENTIALS, "");
		
		try {
			ctx = new InitialDirContext(properties);

			return true;
		} catch (NamingException e)
		{
			System.out.println("LDAP에 접속할 수 없습니다.\n주소와 포트를 확인해 주세요.");
		}
		return false;
	}

	public static String disconnect()
	{
		if ( ctx != null ) {
			try { ctx.close(); } catch (NamingException e) { e.printStackTrace(); }
		}

		return "LDAP 연결이 종료되었습니다.";
	}

	/**
	 * basedn 항목에서 cerType(crl, arl, cert)에 맞는 속성 값 중
	 * 가장 긴 값을 돌려준다.
	 */
	public static byte[] search(String basedn, String cerType)
	{
		SearchControls ctls = new SearchControls();

		// Object scope reads only the entry named by basedn, so the filter just has to match any
		// object class.
		ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

		Attributes sAttr = null;
	
		NamingEnumeration<SearchResult> results = null;

		byte [] attr = null;

		String sattr = "", filter = "";

		filter = "(objectClass=*)";
		
		if ("crl".equals(cerType)) {
			sattr = "certificaterevocationlist";
			attr = null;
		}else if ("arl".equals(cerType)) {
			sattr = "authorityrevocationlist";
			attr = null;
		}else if ("cert".equals(cerType)) {
			sattr = "cacertificate";
			attr = null;
		}	

		try {
			results = ctx.search(basedn, filter, ctls);

			while ( results.hasMore() ) 
			{
				SearchResult si = results.next();

				sAttr = si.getAttributes();

				for(NamingEnumeration ae = sAttr.getIDs(); ae.hasMore();) 
				{
					String attrid = (String)ae.next();

					// Substring test on the lowercased ID, so an ID like
					// certificateRevocationList;binary also matches.
					if (attrid.toLowerCase().indexOf(sattr) > -1 ) {
						if ( sAttr.get(attrid) != null) {

							// Keeps the longest value of all matching attributes, earlier on ties.
							for ( int i=0; i<sAttr.get(attrid).size(); i++ ) {
								if ( attr == null ) attr = (byte[])sAttr.get(attrid).get(i);

								byte [] temp = (byte[])sAttr.get(attrid).get(i);

								// Example: values of 300, 900 and 900 bytes leave the first
								// 900-byte value.
								if ( attr.length < temp.length ) {
									attr = (byte[])sAttr.get(attrid).get(i);
								}

							}

						}
					}
				}
			}

		} catch (NamingException e) {
			// A directory error yields null, the same as finding no matching attribute.
			return null;
		}
		return attr;
	}
}
