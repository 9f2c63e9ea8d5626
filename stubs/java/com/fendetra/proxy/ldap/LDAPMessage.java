// Stand-in for the toolkit's LDAP message: SEQUENCE { INTEGER id, op } in BER, written with the Netscape LDAP SDK.
package com.fendetra.proxy.ldap;

import java.io.IOException;
import java.io.OutputStream;

import netscape.ldap.ber.stream.BERInteger;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.client.opers.JDAPProtocolOp;

public class LDAPMessage
{
	private final BERSequence message = new BERSequence();

	public LDAPMessage(int id, JDAPProtocolOp op)
	{
		message.addElement(new BERInteger(id));
		message.addElement(op.getBERElement());
	}

	public void write(OutputStream out) throws IOException
	{
		message.write(out);
	}
}
