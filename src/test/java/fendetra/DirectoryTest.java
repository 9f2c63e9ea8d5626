/*
 * Runs Certificate and LDAP against an in-memory UnboundID directory, started once per class on a
 * free port. The directory holds the root and CA certificates, a large CRL and the user
 * certificate under o=Test,c=KR. The certificates' CRL URIs embed that port, so they must be made
 * after the server starts listening. Tests cover ValidateCert fetching the CRL and caching the CA
 * chain as a .cpb file under the configured path, the codes for a missing CRL entry and an
 * unreachable server, LDAP.search choosing among values, and GetCertFromLdap.
 */
package fendetra;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;

public class DirectoryTest
{
	static InMemoryDirectoryServer server;
	static String url;
	static KeyPair caKeys, userKeys;
	static X509Certificate root, ca, user;
	static byte[] crl;

	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	@BeforeClass
	public static void directory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=KR");
		// With the schema set to null, the server stores the binary attributes and bare top object
		// classes without schema checks.
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		server.startListening();
		// getListenPort gives the port chosen by startListening.
		url = "ldap://localhost:" + server.getListenPort();
		KeyPair rootKeys = TestPki.rsa();
		caKeys = TestPki.rsa();
		userKeys = TestPki.rsa();
		root = TestPki.cert("CN=Root,O=Test,C=KR", rootKeys, null, null, null);
		ca = TestPki.cert("CN=CA1,O=Test,C=KR", caKeys, root, rootKeys.getPrivate(), url + "/cn=ARL1,o=Test,c=KR");
		user = TestPki.cert("CN=User1,O=Test,C=KR", userKeys, ca, caKeys.getPrivate(), url + "/cn=CRL1,o=Test,c=KR");
		// over 64 KB: the directory answers with 3-byte BER lengths
		crl = TestPki.crl(ca, caKeys.getPrivate(), null, 4000);
		// Parent entries must be added before their children, or the server rejects the children.
		server.add(new Entry("c=KR"));
		server.add(new Entry("o=Test,c=KR"));
		add("CN=Root,O=Test,C=KR", "cACertificate;binary", root.getEncoded());
		add("CN=CA1,O=Test,C=KR", "cACertificate;binary", ca.getEncoded());
		add("cn=CRL1,o=Test,c=KR", "certificateRevocationList;binary", crl);
		add("cn=User1,o=Test,c=KR", "userCertificate;binary", user.getEncoded());
	}

	/**
	 * A minimal entry: objectClass top plus one binary attribute, which is accepted only because
	 * the schema is off.
	 */
	static void add(String dn, String attribute, byte[] value) throws Exception
	{
		Entry e = new Entry(dn);
		e.addAttribute("objectClass", "top");
		e.addAttribute(attribute, value);
		server.add(e);
	}

	@AfterClass
	public static void stop()
	{
		// true also closes any client connections that are still open.
		server.shutDown(true);
	}

	@Test
	public void validateCertFetchesTheCrlAndCachesTheCaChain() throws Exception
	{
		Certificate c = new Certificate();
		c.SetConfPath(conf.getRoot().getPath());
		// The test expects 145 with an errmessage naming CCLicense.key, since the empty conf
		// folder has no such file, yet it also expects the subject to be filled and the chain
		// cached.
		assertEquals(145, c.ValidateCert(user.getEncoded(), user.getEncoded().length, "", 1));
		assertTrue(c.errmessage, c.errmessage.contains("CCLicense.key"));
		assertEquals("CN=User1,O=Test,C=KR", c.subject);
		// The cache name is the issuer DN plus .cpb under CAPUBS, holding a caPubs sequence of CA
		// then root.
		File cpb = new File(conf.getRoot(), "CAPUBS/CN=CA1,O=Test,C=KR.cpb");
		assertArrayEquals(TestPki.caPubs(ca, root), Files.readAllBytes(cpb.toPath()));
	}

	@Test
	public void validateCertReportsAMissingCrlAndADeadDirectory() throws Exception
	{
		X509Certificate noCrl = TestPki.cert("CN=User2,O=Test,C=KR", userKeys, ca, caKeys.getPrivate(), url + "/cn=CRL9,o=Test,c=KR");
		Certificate c = new Certificate();
		c.SetConfPath(conf.getRoot().getPath());
		assertEquals(22020100, c.ValidateCert(noCrl.getEncoded(), noCrl.getEncoded().length, "", 1));
		// The root has no CRL distribution point, and the test expects the same code as for a
		// missing CRL entry.
		assertEquals(22020100, c.ValidateCert(root.getEncoded(), root.getEncoded().length, "", 1));

		int port;
		// Binding port 0 picks a free port, which is closed again so nothing listens there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		X509Certificate dead = TestPki.cert("CN=User3,O=Test,C=KR", userKeys, ca, caKeys.getPrivate(), "ldap://localhost:" + port + "/cn=CRL1,o=Test,c=KR");
		assertEquals(22020098, c.ValidateCert(dead.getEncoded(), dead.getEncoded().length, "", 1));
		// With flag 0 the test expects 145, the licence failure code, instead of the connection
		// error.
		assertEquals(145, c.ValidateCert(dead.getEncoded(), dead.getEncoded().length, "", 0));
	}

	@Test
	public void ldapSearchGivesTheLongestStoredValue() throws Exception
	{
		Entry two = new Entry("cn=CA2,o=Test,c=KR");
		two.addAttribute("objectClass", "top");
		// CA2 carries a 10-byte value under cACertificate;binary and a 300-byte value under plain
		// cACertificate, and the cert search must return the longer one.
		two.addAttribute("cACertificate;binary", new byte[10]);
		two.addAttribute("cACertificate", new byte[300]);
		server.add(two);

		assertTrue(LDAP.connection(url));
		assertArrayEquals(crl, LDAP.search("cn=CRL1,o=Test,c=KR", "crl"));
		assertArrayEquals(ca.getEncoded(), LDAP.search("CN=CA1,O=Test,C=KR", "cert"));
		assertEquals(300, LDAP.search("cn=CA2,o=Test,c=KR", "cert").length);
		// An entry that does not exist gives null rather than an exception.
		assertNull(LDAP.search("cn=None,o=Test,c=KR", "crl"));
		LDAP.disconnect();
	}

	@Test
	public void getCertFromLdapReadsTheUsersCertificate() throws Exception
	{
		Certificate c = new Certificate();
		assertEquals(0, c.GetCertFromLdap("cn=User1,o=Test,c=KR", server.getListenPort()));
		assertArrayEquals(user.getEncoded(), c.certbuf);
		// The o=Test entry exists but has no userCertificate, and the test expects 22020100.
		assertEquals(22020100, c.GetCertFromLdap("o=Test,c=KR", server.getListenPort()));
	}
}
