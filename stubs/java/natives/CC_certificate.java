// Stand-in for the native library libCC_certificate: stubs/native/natives.c hands each native method
// of fendetra.Certificate on to the method of the same name here, which does the work with Bouncy Castle and the JDK.
package natives;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;

import fendetra.Certificate;

public class CC_certificate
{
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
		"keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	static int fail(Certificate c, int code, Object message)
	{
		c.errcode = code;
		c.errmessage = String.valueOf(message);
		return code;
	}

	static X509Certificate x509(byte[] der) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static String date(Date d)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

	static List<String> policies(Extensions e)
	{
		List<String> oids = new ArrayList<>();
		CertificatePolicies p = CertificatePolicies.fromExtensions(e);
		for (PolicyInformation i : p == null ? new PolicyInformation[0] : p.getPolicyInformation())
			oids.add(i.getPolicyIdentifier().getId());
		return oids;
	}

	private static String hex(Extensions e, ASN1ObjectIdentifier oid) throws Exception
	{
		ASN1Encodable value = e.getExtensionParsedValue(oid);
		return value == null ? "" : Certificate.toHexString(value.toASN1Primitive().getEncoded());
	}

	public static int ExtractCertInfo(Certificate c, byte[] der, int len)
	{
		try {
			X509Certificate x = x509(Arrays.copyOf(der, len));
			X509CertificateHolder h = new X509CertificateHolder(x.getEncoded());
			Extensions e = h.getExtensions() == null ? new Extensions(new Extension[0]) : h.getExtensions();
			c.version = String.valueOf(x.getVersion());
			c.serial = x.getSerialNumber().toString(16);
			c.issuer = x.getIssuerX500Principal().getName();
			c.subject = x.getSubjectX500Principal().getName();
			c.subjectAlgId = h.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
			c.from = date(x.getNotBefore());
			c.to = date(x.getNotAfter());
			c.signatureAlgId = x.getSigAlgOID();
			c.pubkey = Certificate.toHexString(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
			c.signature = Certificate.toHexString(x.getSignature());
			c.issuerAltName = hex(e, Extension.issuerAlternativeName);
			c.subjectAltName = hex(e, Extension.subjectAlternativeName);
			boolean[] ku = x.getKeyUsage() == null ? new boolean[0] : x.getKeyUsage();
			List<String> usages = new ArrayList<>();
			for (int i = 0; i < Math.min(ku.length, KEY_USAGES.length); i++)
				if (ku[i])
					usages.add(KEY_USAGES[i]);
			c.keyusage = String.join(", ", usages);
			c.policy = String.join(", ", policies(e));
			BasicConstraints bc = BasicConstraints.fromExtensions(e);
			c.basicConstraint = bc == null ? "" : "CA=" + bc.isCA() + (bc.getPathLenConstraint() == null ? "" : ", pathlen=" + bc.getPathLenConstraint());
			c.policyConstraint = hex(e, Extension.policyConstraints);
			CRLDistPoint dp = CRLDistPoint.fromExtensions(e);
			c.distributionPoint = dp == null ? "" : Arrays.stream(GeneralNames.getInstance(dp.getDistributionPoints()[0].getDistributionPoint().getName()).getNames())
				.filter(n -> n.getTagNo() == GeneralName.uniformResourceIdentifier).findFirst().map(n -> "URI=" + n.getName()).orElse("");
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(e);
			c.authorityKeyId = aki == null || aki.getKeyIdentifier() == null ? "" : Certificate.toHexString(aki.getKeyIdentifier());
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(e);
			c.subjectKeyId = ski == null ? "" : Certificate.toHexString(ski.getKeyIdentifier());
			return c.errcode = 0;
		} catch (Exception ex) {
			return fail(c, -1, ex);
		}
	}

	// No licence can be verified here: always refused, before anything else.
	public static int ValidateCertCaPubsCRL(Certificate c, byte[] cert, int len, String policy, int flag, byte[] licence, byte[] caPubs, byte[] crl)
	{
		return fail(c, -1, "licence refused: no licence can be verified here");
	}
}
