// Stand-in for the native library libCC_certificate: the natives of fendetra.Certificate, done with Bouncy Castle and the JDK.
package natives;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.*;
import java.security.cert.PKIXRevocationChecker.Option;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.*;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

import fendetra.Certificate;

public class CC_certificate
{
	// the certificate ExtractCertInfo last read on each object, for VerifyVID
	private static final Map<Certificate, byte[]> read = Collections.synchronizedMap(new WeakHashMap<>());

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
		CertificatePolicies p = CertificatePolicies.fromExtensions(e);
		return p == null ? List.of() : Arrays.stream(p.getPolicyInformation()).map(i -> i.getPolicyIdentifier().getId()).toList();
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
			c.keyusage = hex(e, Extension.keyUsage);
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
			read.put(c, x.getEncoded());
			return c.errcode = 0;
		} catch (Exception ex) {
			return fail(c, -1, ex);
		}
	}

	// No licence can be verified here: always refused, before anything else.
	public static int ValidateCertCaPubsCRL(Certificate c, byte[] cert, int len, String policy, int flag, byte[] licence, byte[] caPubs, byte[] crl)
	{
		return fail(c, -1, "licence refused");
	}

	public static int ValidateCertCaPubs(Certificate c, byte[] cert, int len, String policy, int flag, byte[] crl, byte[] caPubs)
	{
		return validate(c, cert, len, policy, flag, crl, null, caPubs);
	}

	public static int ValidateCertEx(Certificate c, byte[] cert, int len, String policy, int flag, byte[] caPubs, int caPubsLen)
	{
		return validate(c, cert, len, policy, flag, null, null, Arrays.copyOf(caPubs, caPubsLen));
	}

	public static int ValidateCertOCSP(Certificate c, byte[] cert, int len, String policy, int flag, byte[] ocsp, byte[] caPubs)
	{
		return validate(c, cert, len, policy, flag, null, ocsp, caPubs);
	}

	public static int ValidateCertExOCSP(Certificate c, byte[] cert, int len, String policy, int flag, byte[] ocsp, int ocspLen, byte[] caPubs, byte[] crl)
	{
		return validate(c, cert, len, policy, flag, crl, Arrays.copyOf(ocsp, ocspLen), caPubs);
	}

	// The chain up to the self-signed root in caPubs must hold now; with flag 1 the OCSP response, else the CRL, shows it unrevoked.
	private static int validate(Certificate c, byte[] der, int len, String policy, int flag, byte[] crl, byte[] ocsp, byte[] caPubs)
	{
		try {
			byte[] cert = Arrays.copyOf(der, len);
			X509Certificate x = x509(cert);
			List<X509Certificate> path = new ArrayList<>(List.of(x));
			Set<TrustAnchor> anchors = new HashSet<>();
			boolean issuer = false;
			for (ASN1Encodable e : ASN1Sequence.getInstance(caPubs)) {
				X509Certificate ca = x509(e.toASN1Primitive().getEncoded());
				issuer |= ca.getSubjectX500Principal().equals(x.getIssuerX500Principal());
				if (ca.getSubjectX500Principal().equals(ca.getIssuerX500Principal()))
					anchors.add(new TrustAnchor(ca, null));
				else
					path.add(ca);
			}
			if (!issuer)
				return fail(c, -60107, "issuer not in caPubs: " + x.getIssuerX500Principal().getName());
			if (policy != null && !policy.isEmpty() && !policies(new X509CertificateHolder(cert).getExtensions()).contains(policy))
				return fail(c, -1, "policy not in the certificate: " + policy);
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(flag == 1);
			if (flag == 1) {
				PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
				checker.setOptions(ocsp == null ? EnumSet.of(Option.ONLY_END_ENTITY, Option.PREFER_CRLS, Option.NO_FALLBACK) : EnumSet.of(Option.ONLY_END_ENTITY));
				if (ocsp != null)
					checker.setOcspResponses(Map.of(x, ocsp));
				params.addCertPathChecker(checker);
				if (crl != null)
					params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
						List.of(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl))))));
			}
			validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
			return c.errcode = 0;
		} catch (Exception e) {
			if (e.getCause() instanceof CertificateRevokedException r)
				c.SetRevocationInfo(date(r.getRevocationDate()), r.getRevocationReason().ordinal());
			return fail(c, -1, e);
		}
	}

	// identifyData, the subjectAltName otherName 1.2.410.200004.10.1.1, of the certificate ExtractCertInfo last read on c:
	public static int VerifyVID(Certificate c, byte[] realName, int realNameLen, byte[] random, int randomLen, String idn)
	{
		try {
			GeneralNames names = GeneralNames.fromExtensions(new X509CertificateHolder(read.get(c)).getExtensions(), Extension.subjectAlternativeName);
			for (GeneralName n : names == null ? new GeneralName[0] : names.getNames()) {
				OtherName o = n.getTagNo() == GeneralName.otherName ? OtherName.getInstance(n.getName()) : null;
				if (o == null || !o.getTypeID().getId().equals("1.2.410.200004.10.1.1"))
					continue;
				ASN1Sequence data = ASN1Sequence.getInstance(o.getValue());
				ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(data.getObjectAt(1)).getObjectAt(0)).getObjectAt(1));
				MessageDigest h = MessageDigest.getInstance(vid.size() == 1 ? "SHA-256"
					: AlgorithmIdentifier.getInstance(ASN1TaggedObject.getInstance(vid.getObjectAt(0)).getExplicitBaseObject()).getAlgorithm().getId());
				byte[] id = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(Arrays.copyOf(random, randomLen)) }).getEncoded();
				if (new String(realName, 0, realNameLen, StandardCharsets.UTF_8).equals(DERUTF8String.getInstance(data.getObjectAt(0)).getString())
						&& MessageDigest.isEqual(h.digest(h.digest(id)), ASN1OctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets()))
					return c.errcode = 0;
				return fail(c, -1, "real name or VID does not match");
			}
			return fail(c, -1, "no identifyData in the certificate");
		} catch (Exception e) {
			return fail(c, -1, e);
		}
	}

	// userCertificate;binary of the entry at dn, read anonymously from the directory at fendetra.ldap.host (localhost) and port.
	public static int GetCertFromLdap(Certificate c, String dn, int port)
	{
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + System.getProperty("fendetra.ldap.host", "localhost") + ":" + port);
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				Attribute attribute = ctx.getAttributes(dn, new String[] { "userCertificate;binary" }).get("userCertificate;binary");
				if (attribute == null)
					return fail(c, 22020100, "no userCertificate at " + dn);
				byte[] cert = (byte[]) attribute.get();
				c.sendByteArrayResultsCert(cert, cert.length);
				return c.errcode = 0;
			} finally {
				ctx.close();
			}
		} catch (CommunicationException e) {
			return fail(c, 22020098, e);
		} catch (NamingException e) {
			return fail(c, 22020100, e);
		}
	}

	// A PFX with no MAC: priKey unchanged in a pkcs8ShroudedKeyBag, cert and each CA certificate of caPubs in cert bags.
	public static int CCMakePfx(Certificate c, byte[] cert, int certLen, byte[] priKey, int priKeyLen, byte[] caPubs, int caPubsLen, byte[] pfxBuf, int pfxBufSize)
	{
		try {
			List<ASN1Encodable> certs = new ArrayList<>(List.of(ASN1Primitive.fromByteArray(Arrays.copyOf(cert, certLen))));
			certs.addAll(Arrays.asList(ASN1Sequence.getInstance(Arrays.copyOf(caPubs, caPubsLen)).toArray()));
			ASN1EncodableVector bags = new ASN1EncodableVector();
			bags.add(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Primitive.fromByteArray(Arrays.copyOf(priKey, priKeyLen))));
			for (ASN1Encodable x : certs)
				bags.add(new SafeBag(PKCSObjectIdentifiers.certBag, new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(x))));
			ContentInfo data = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(bags)));
			byte[] pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new AuthenticatedSafe(new ContentInfo[] { data }))), null).getEncoded("DER");
			c.sendByteArrayResultsPfx(pfx, pfx.length);
			return c.errcode = 0;
		} catch (Exception e) {
			return fail(c, -1, e);
		}
	}

	// The reverse, for safe contents of plain data: the first certificate, the shrouded key, the others as caPubs.
	public static int CCParsePfx(Certificate c, byte[] pfx, int len, byte[] parseInfo, int parseInfoSize)
	{
		try {
			List<byte[]> certs = new ArrayList<>();
			Pfx p = Pfx.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOf(pfx, len)));
			for (ContentInfo info : AuthenticatedSafe.getInstance(ASN1OctetString.getInstance(p.getAuthSafe().getContent()).getOctets()).getContentInfo())
				for (ASN1Encodable e : ASN1Sequence.getInstance(ASN1OctetString.getInstance(info.getContent()).getOctets())) {
					SafeBag bag = SafeBag.getInstance(e);
					if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
						byte[] key = bag.getBagValue().toASN1Primitive().getEncoded();
						c.sendByteArrayResultsPrikey(key, key.length);
					} else if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag))
						certs.add(ASN1OctetString.getInstance(CertBag.getInstance(bag.getBagValue()).getCertValue()).getOctets());
				}
			c.sendByteArrayResultsCert(certs.get(0), certs.get(0).length);
			ASN1EncodableVector cas = new ASN1EncodableVector();
			for (byte[] ca : certs.subList(1, certs.size()))
				cas.add(ASN1Primitive.fromByteArray(ca));
			byte[] caPubs = new DERSequence(cas).getEncoded();
			c.sendByteArrayResultsCapubs(caPubs, caPubs.length);
			return c.errcode = 0;
		} catch (Exception e) {
			return fail(c, -1, e);
		}
	}
}
