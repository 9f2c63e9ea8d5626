// Stand-in for the toolkit's LDAP search request: the Netscape LDAP SDK's.
package com.fendetra.proxy.ldap;

public class JDAPSearchRequest extends netscape.ldap.client.opers.JDAPSearchRequest
{
	public JDAPSearchRequest(String base, int scope, int deref, int sizeLimit, int timeLimit, boolean attrsOnly, String filter, String[] attrs)
	{
		super(base, scope, deref, sizeLimit, timeLimit, attrsOnly, filter, attrs);
	}
}
