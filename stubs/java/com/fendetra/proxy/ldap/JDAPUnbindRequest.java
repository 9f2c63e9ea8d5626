// Stand-in for the toolkit's LDAP unbind request: the Netscape LDAP SDK's.
package com.fendetra.proxy.ldap;

public class JDAPUnbindRequest extends netscape.ldap.client.opers.JDAPUnbindRequest
{
}
