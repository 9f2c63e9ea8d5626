// Stand-in for the toolkit's ASN.1 vector: Bouncy Castle's.
package com.fendetra.asn1;

public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector
{
}
