// Stand-in for the toolkit's ASN.1 object class: hands on to Bouncy Castle.
package com.fendetra.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Object extends org.bouncycastle.asn1.ASN1Object
{
	private final ASN1Primitive primitive;

	private ASN1Object(ASN1Primitive primitive)
	{
		this.primitive = primitive;
	}

	public static ASN1Object fromByteArray(byte[] data) throws IOException
	{
		return new ASN1Object(ASN1Primitive.fromByteArray(data));
	}

	public ASN1Primitive toASN1Primitive()
	{
		return primitive;
	}
}
