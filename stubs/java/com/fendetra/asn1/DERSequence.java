// Stand-in for the toolkit's DER SEQUENCE: Bouncy Castle's.
package com.fendetra.asn1;

public class DERSequence extends org.bouncycastle.asn1.DERSequence
{
	public DERSequence(ASN1EncodableVector vector)
	{
		super(vector);
	}
}
