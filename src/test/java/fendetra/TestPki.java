/*
 * Builds the test PKI for the other tests with Bouncy Castle: RSA key pairs, v3 certificates with
 * a fixed set of extensions, CRLs, OCSP responses, caPubs sequences, identifyData extensions and
 * password-encrypted PKCS#8 keys. The static serial counter gives each certificate made in one JVM
 * the next serial number. Every signature is SHA256withRSA, and every certificate, CRL and OCSP
 * response is current from a day ago until at least a day ahead.
 */
package fendetra;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.jcajce.*;

class TestPki
{
	/**
	 * Written into every certificate's certificatePolicies, and tests pass it as the required
	 * policy.
	 */
	static final String POLICY = "1.2.410.200004.5.2.1.2";
	/**
	 * Milliseconds in one day; certificates run from one day back to 30 days ahead.
	 */
	static final long DAY = 86400000L;
	/**
	 * The fixed revocation instant for every CRL entry and revoked OCSP status, so assertions can
	 * compare a constant revocation date string.
	 */
	static final Date REVOKED = new Date(1767225600000L);
	/**
	 * Shared counter: each cert call takes the current value and increments it, starting at 1.
	 */
	private static long serial = 1;

	static X500Name name(String dn)
	{
		// The name is re-read from X500Principal's DER, so encoding and attribute order match what
		// getName reports, which the tests compare against.
		return X500Name.getInstance(new X500Principal(dn).getEncoded());
	}

	static KeyPair rsa() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	// self-signed when issuer is null; a CA when its CN starts with CA or Root
	static X509Certificate cert(String subject, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey, String crlUri, Extension... more) throws Exception
	{
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		boolean ca = subject.startsWith("CN=CA") || subject.startsWith("CN=Root");
		// When issuer is null, the issuer name is the subject itself, and validity starts a day
		// back so a new certificate is already valid.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name(issuer == null ? subject : issuer.getSubjectX500Principal().getName()),
			BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 30 * DAY), name(subject), keys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// Non-CA certificates get digitalSignature and keyEncipherment, which CertificateTest
		// expects as the hex 030205a0.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys.getPublic()));
		// For a self-signed certificate, the authority key identifier is taken from its own public
		// key.
		b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer == null ? keys.getPublic() : issuer.getPublicKey()));
		b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
		// A CRL distribution point is added only when a URI is given, as one point with one URI
		// general name.
		if (crlUri != null)
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUri))), null, null) }));
		// Extra extensions, such as identifyData's subjectAltName, follow the fixed ones.
		for (Extension e : more)
			b.addExtension(e);
		// Signed with issuerKey, or with the subject's own key when it is null; CertificateTest's
		// forged case passes issuer ca with the user key to get a certificate whose signature CA1
		// did not make.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey == null ? keys.getPrivate() : issuerKey)));
	}

	static byte[] crl(X509Certificate issuer, PrivateKey key, X509Certificate revoked, int entries) throws Exception
	{
		// thisUpdate a day back and nextUpdate a day ahead keep the CRL current while tests run.
		X509v2CRLBuilder b = new X509v2CRLBuilder(name(issuer.getSubjectX500Principal().getName()), new Date(System.currentTimeMillis() - DAY));
		// Filler entries with serials 0 to entries-1 and no reason code; DirectoryTest uses 4000
		// to make the CRL large.
		for (int i = 0; i < entries; i++)
			b.addCRLEntry(BigInteger.valueOf(i), REVOKED, 0);
		b.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		// The requested certificate is revoked last, with reason keyCompromise.
		if (revoked != null)
			b.addCRLEntry(revoked.getSerialNumber(), REVOKED, CRLReason.keyCompromise);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
	}

	static byte[] ocsp(X509Certificate issuer, PrivateKey key, X509Certificate cert, boolean revoked) throws Exception
	{
		// The CertificateID hashes the issuer's name and key with SHA-1, and the responder ID
		// comes from the issuer's public key.
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(issuer.getPublicKey(), sha1);
		b.addResponse(new CertificateID(sha1, new JcaX509CertificateHolder(issuer), cert.getSerialNumber()),
			revoked ? new RevokedStatus(REVOKED, CRLReason.keyCompromise) : CertificateStatus.GOOD, new Date(), new Date(System.currentTimeMillis() + DAY));
		// The chain argument is null, so no certificates are attached to the basic response.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), null, new Date())).getEncoded();
	}

	static byte[] caPubs(X509Certificate... cas) throws Exception
	{
		// A plain DER SEQUENCE of the given certificates in argument order, for example CA then
		// root.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Certificate ca : cas)
			v.add(ASN1Primitive.fromByteArray(ca.getEncoded()));
		return new DERSequence(v).getEncoded();
	}

	// virtualID = SHA-1(SHA-1(SEQUENCE { idn, random })), hashAlg SHA-1
	static Extension identifyData(String realName, String idn, byte[] random) throws Exception
	{
		// One MessageDigest serves both passes, since digest resets it, so the outer pass hashes
		// the 20-byte inner result.
		MessageDigest h = MessageDigest.getInstance("SHA-1");
		// The hashed input is SEQUENCE { PrintableString idn, BIT STRING random }, with the random
		// bytes and no unused bits.
		byte[] vid = h.digest(h.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded()));
		// The layout is SEQUENCE { UTF8String realName, SEQUENCE { SEQUENCE { OID, SEQUENCE {
		// explicit [0] AlgorithmIdentifier, OCTET STRING vid } } } }.
		ASN1Encodable data = new DERSequence(new ASN1Encodable[] { new DERUTF8String(realName), new DERSequence(new DERSequence(new ASN1Encodable[] {
			new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1"), new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"))), new DEROctetString(vid) }) })) });
		// Wrapped as the only general name, an otherName, in a non-critical subjectAltName.
		return new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
			new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), data))).getEncoded());
	}

	static byte[] encryptedKey(PrivateKey key, String password) throws Exception
	{
		// Yields a PKCS#8 EncryptedPrivateKeyInfo under a password-based AES-128-CBC scheme, with
		// the Bouncy Castle provider supplying the algorithms.
		return new JcaPKCS8EncryptedPrivateKeyInfoBuilder(key).build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes128_CBC).setProvider(new BouncyCastleProvider()).build(password.toCharArray())).getEncoded();
	}
}
