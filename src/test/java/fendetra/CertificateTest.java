/*
 * Exercises fendetra.Certificate against a three-level PKI that TestPki builds once: a self-signed
 * root, a CA it signs, and a user certificate the CA signs with a CRL distribution point. The
 * tests parse fields, validate with a CRL, with OCSP or with no revocation data, read revocation
 * details after a failure, check refusals, verify the identifyData VID and round-trip a PFX.
 * Results and error state are read from the Certificate object after each call, so tests make
 * fresh objects where leftover state could mask a result.
 */
package fendetra;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificateTest
{
	static KeyPair rootKeys, caKeys, userKeys;
	static X509Certificate root, ca, user;

	/**
	 * Runs once before all tests, so every test shares these keys and certificates and must not
	 * change them.
	 */
	@BeforeClass
	public static void pki() throws Exception
	{
		rootKeys = TestPki.rsa();
		caKeys = TestPki.rsa();
		userKeys = TestPki.rsa();
		root = TestPki.cert("CN=Root,O=Test,C=KR", rootKeys, null, null, null);
		ca = TestPki.cert("CN=CA1,O=Test,C=KR", caKeys, root, rootKeys.getPrivate(), null);
		user = TestPki.cert("CN=User1,O=Test,C=KR", userKeys, ca, caKeys.getPrivate(), "ldap://localhost:389/cn=CRL1,o=Test,c=KR");
	}

	@Test
	public void extractCertInfoReadsEveryField() throws Exception
	{
		Certificate c = new Certificate();
		assertEquals(0, c.ExtractCertInfo(user.getEncoded(), user.getEncoded().length));
		assertEquals("CN=User1,O=Test,C=KR", c.subject);
		assertEquals("CN=CA1,O=Test,C=KR", c.issuer);
		assertEquals(TestPki.POLICY, c.policy);
		assertEquals("URI=ldap://localhost:389/cn=CRL1,o=Test,c=KR", c.distributionPoint);
		// This is the hex of the extension's DER: a BIT STRING with 2 content bytes, 5 unused bits
		// and 0xa0, which is digitalSignature plus keyEncipherment, as TestPki sets for non-CA
		// certificates.
		assertEquals("030205a0", c.keyusage);
		assertEquals("CA=false", c.basicConstraint);

		// Fourteen bytes of ASCII text are not DER, so parsing must fail and leave a message.
		assertNotEquals(0, c.ExtractCertInfo("no certificate".getBytes(), 14));
		assertNotNull(c.errmessage);
	}

	@Test
	public void validatesAGoodCertificateWithEachCheck() throws Exception
	{
		// The CRL lists no revoked certificate and no filler entries, and the OCSP response
		// reports the user as good; the CA key signs both.
		byte[] u = user.getEncoded(), caPubs = TestPki.caPubs(ca, root), crl = TestPki.crl(ca, caKeys.getPrivate(), null, 0), ocsp = TestPki.ocsp(ca, caKeys.getPrivate(), user, false);
		Certificate c = new Certificate();
		// Flag 1 asks for a revocation check, and the policy is the one TestPki writes into every
		// certificate.
		assertEquals(0, c.ValidateCertCaPubs(u, u.length, TestPki.POLICY, 1, crl, caPubs));
		// With an empty policy, flag 0 and no CRL or OCSP data, the test expects success.
		assertEquals(0, c.ValidateCertEx(u, u.length, "", 0, caPubs, caPubs.length));
		assertEquals(0, c.ValidateCertOCSP(u, u.length, "", 1, ocsp, caPubs));
		assertEquals(0, c.ValidateCertExOCSP(u, u.length, "", 1, ocsp, ocsp.length, caPubs, crl));
	}

	@Test
	public void revokedCertificateFailsWithTheDateAndReason() throws Exception
	{
		byte[] u = user.getEncoded(), caPubs = TestPki.caPubs(ca, root);
		Certificate c = new Certificate();
		assertNotEquals(0, c.ValidateCertCaPubs(u, u.length, "", 1, TestPki.crl(ca, caKeys.getPrivate(), user, 0), caPubs));
		// These are the fixed REVOKED instant and keyCompromise (code 1) that TestPki writes,
		// whether they are read from the CRL entry or from the OCSP response.
		assertEquals("20260101000000", c.GetRevocationDate());
		assertEquals(1, c.GetRevocationReasonCode());

		// A fresh object, so the OCSP assertions cannot pass on revocation details left by the CRL
		// check.
		c = new Certificate();
		assertNotEquals(0, c.ValidateCertOCSP(u, u.length, "", 1, TestPki.ocsp(ca, caKeys.getPrivate(), user, true), caPubs));
		assertEquals("20260101000000", c.GetRevocationDate());
		assertEquals(1, c.GetRevocationReasonCode());
	}

	@Test
	public void validationRefusesAnotherPolicyAnotherCaAndNoStatus() throws Exception
	{
		byte[] u = user.getEncoded(), caPubs = TestPki.caPubs(ca, root);
		Certificate c = new Certificate();
		// A policy OID that differs from TestPki.POLICY in its last arc must be refused.
		assertNotEquals(0, c.ValidateCertEx(u, u.length, "1.2.410.200004.5.2.1.1", 0, caPubs, caPubs.length));
		byte[] other = TestPki.caPubs(root);
		// A caPubs holding only the root lacks the user's issuer CA1, and the test pins -60107 for
		// that case.
		assertEquals(-60107, c.ValidateCertEx(u, u.length, "", 0, other, other.length));
		// Flag 1 with neither a CRL nor an OCSP response must fail rather than pass unchecked.
		assertNotEquals(0, c.ValidateCertEx(u, u.length, "", 1, caPubs, caPubs.length));
		// a CA that signed no such certificate: the chain does not hold
		X509Certificate forged = TestPki.cert("CN=User1,O=Test,C=KR", userKeys, ca, userKeys.getPrivate(), null);
		// The issuer name matches CA1, but the user's own key made the signature, so the chain
		// must not validate.
		assertNotEquals(0, c.ValidateCertEx(forged.getEncoded(), forged.getEncoded().length, "", 0, caPubs, caPubs.length));
	}

	@Test
	public void verifyVidChecksTheRealNameIdnAndRandom() throws Exception
	{
		byte[] random = "0123456789abcdefghij".getBytes(), name = "홍길동".getBytes(StandardCharsets.UTF_8), other = "김철수".getBytes(StandardCharsets.UTF_8);
		// The identifyData is built from the same name, identification number and 20-byte random
		// that the passing VerifyVID call supplies.
		X509Certificate holder = TestPki.cert("CN=User2,O=Test,C=KR", userKeys, ca, caKeys.getPrivate(), null, TestPki.identifyData("홍길동", "8001011234567", random));
		Certificate c = new Certificate();
		// VerifyVID gets no certificate argument; these assertions rely on it using the
		// certificate last passed to ExtractCertInfo on c, as the re-read of user below shows.
		c.ExtractCertInfo(holder.getEncoded(), holder.getEncoded().length);
		assertEquals(0, c.VerifyVID(name, name.length, random, random.length, "8001011234567"));
		assertNotEquals(0, c.VerifyVID(name, name.length, random, random.length, "8001011234568"));
		// One byte less of random changes the hashed input, so the VID must not match.
		assertNotEquals(0, c.VerifyVID(name, name.length, random, random.length - 1, "8001011234567"));
		assertNotEquals(0, c.VerifyVID(other, other.length, random, random.length, "8001011234567"));
		c.ExtractCertInfo(user.getEncoded(), user.getEncoded().length);
		// user has no identifyData, so arguments that matched before must now fail.
		assertNotEquals(0, c.VerifyVID(name, name.length, random, random.length, "8001011234567"));
	}

	@Test
	public void pfxReadsBackWhatWasMade() throws Exception
	{
		byte[] u = user.getEncoded(), key = TestPki.encryptedKey(userKeys.getPrivate(), "password"), caPubs = TestPki.caPubs(ca, root);
		Certificate c = new Certificate();
		// The test reads the result from pfxbuf, not from the 8192-byte buffer passed in.
		assertEquals(0, c.CCMakePfx(u, u.length, key, key.length, caPubs, caPubs.length, new byte[8192], 8192));
		Certificate r = new Certificate();
		// A second object shows that the parsed parts come from the PFX bytes, not from state left
		// by CCMakePfx.
		assertEquals(0, r.CCParsePfx(c.pfxbuf, c.pfxbuf.length, new byte[8192], 8192));
		assertArrayEquals(u, r.certbuf);
		assertArrayEquals(key, r.prikeybuf);
		assertArrayEquals(caPubs, r.capubsbuf);
		// A bare certificate is not a PFX, so parsing must fail.
		assertNotEquals(0, r.CCParsePfx(u, u.length, new byte[8192], 8192));
	}
}
