/*
 * Tests round trips through Encrypt and Decrypt in three ways: data encrypted under a random key
 * that then travels in an envelope to a certificate holder, a key read from CCKey.key in the
 * configured folder, and a key and IV the caller supplies. Each case checks that the decrypted
 * contentbuf equals DATA. Some cases also check that a wrong password, a short output size, a
 * missing key file or a wrong key does not give DATA back.
 */
package fendetra;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptTest
{
	static final byte[] DATA = "data for the holder".getBytes(), PASSWORD = "password".getBytes();

	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	@Test
	public void randomKeyTravelsInAnEnvelope() throws Exception
	{
		KeyPair keys = TestPki.rsa();
		byte[] cert = TestPki.cert("CN=User1,O=Test,C=KR", keys, null, null, null).getEncoded(), key = TestPki.encryptedKey(keys.getPrivate(), "password");
		Encrypt e = new Encrypt();
		e.MakeRandomNumber(32);
		assertEquals(0, e.EncryptDataRandom(DATA, DATA.length));
		// envelopedbuf holds the encrypted data right after EncryptDataRandom, so it is saved
		// before EncEnvelopedData refills envelopedbuf with the envelope.
		byte[] encrypted = e.envelopedbuf;
		assertEquals(0, e.EncEnvelopedData(e.randombuf, 32, cert, cert.length));
		Decrypt d = new Decrypt();
		assertNotEquals(0, d.DecEnvelopedData(e.envelopedbuf, e.envelopedbuf.length, key, key.length, "wrong".getBytes(), 5));
		assertEquals(0, d.DecEnvelopedData(e.envelopedbuf, e.envelopedbuf.length, key, key.length, PASSWORD, PASSWORD.length));
		// No key is passed here; the test depends on d keeping the random recovered by the
		// preceding DecEnvelopedData.
		assertEquals(0, d.DecryptDataRandom(encrypted, encrypted.length));
		assertArrayEquals(DATA, d.contentbuf);

		File enveloped = conf.newFile(), encKey = conf.newFile();
		Files.write(enveloped.toPath(), e.envelopedbuf);
		Files.write(encKey.toPath(), key);
		byte[] r = new byte[32];
		// A size of 31 is below the 32-byte random, and the test expects that call to be refused.
		assertNotEquals(0, d.GetRFromEnvelnEncData(enveloped.getPath(), encKey.getPath(), PASSWORD, r, 31));
		assertEquals(0, d.GetRFromEnvelnEncData(enveloped.getPath(), encKey.getPath(), PASSWORD, r, 32));
		assertArrayEquals(e.randombuf, r);
	}

	@Test
	public void configuredKeyIsReadFromCCKeyKey() throws Exception
	{
		Files.write(conf.newFile("CCKey.key").toPath(), "0123456789abcdef0123456789abcdef".getBytes());
		Encrypt e = new Encrypt();
		e.SetConfPath(conf.getRoot().getPath());
		// The third argument is empty, and the key material is the 32-byte CCKey.key written into
		// the configured folder.
		assertEquals(0, e.EncryptData(DATA, DATA.length, ""));
		Decrypt d = new Decrypt();
		d.SetConfPath(conf.getRoot().getPath());
		assertEquals(0, d.DecryptData2(e.envelopedbuf, e.envelopedbuf.length, "", 0));
		assertArrayEquals(DATA, d.contentbuf);
		d.SetConfPath(conf.newFolder().getPath());
		// A new empty folder has no CCKey.key, and the test expects code 145 then.
		assertEquals(145, d.DecryptData(e.envelopedbuf, e.envelopedbuf.length, ""));
	}

	@Test
	public void callersKeyMaterialIsKeyThenIv() throws Exception
	{
		byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
		Encrypt e = new Encrypt();
		e.EncryptDataSessionKeyIV(DATA, DATA.length, key, iv, 16, 16);
		Decrypt d = new Decrypt();
		// Key then IV concatenated into one 32-byte array must act as the same key material as the
		// separate 16-byte key and IV.
		assertEquals(0, d.DecryptDataWithKey(e.envelopedbuf, "0123456789abcdeffedcba9876543210".getBytes()));
		assertArrayEquals(DATA, d.contentbuf);
		e.EncryptDataWithKey(DATA, key);
		// Data from EncryptDataWithKey with the bare 16-byte key must decrypt with that key and a
		// 16-byte IV of zeros.
		assertEquals(0, d.DecryptDataSessionKeyIV(e.envelopedbuf, e.envelopedbuf.length, key, new byte[16], 16, 16));
		assertArrayEquals(DATA, d.contentbuf);
		d.DecryptDataWithKey(e.envelopedbuf, iv);
		// Using the IV bytes as the key must not give DATA back; either an error or different
		// content satisfies this.
		assertFalse(d.errcode == 0 && Arrays.equals(DATA, d.contentbuf));
	}
}
