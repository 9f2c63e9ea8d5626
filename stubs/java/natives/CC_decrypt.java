// Stand-in for the native library libCC_decrypt: the natives of fendetra.Decrypt, done with Bouncy Castle.
package natives;

import static natives.CC_encrypt.BC;
import static natives.CC_encrypt.run;
import static natives.CC_encrypt.seed;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import fendetra.Decrypt;

public class CC_decrypt
{
	// Opens the enveloped data with the EncryptedPrivateKeyInfo encKey, decrypted by password.
	static byte[] open(byte[] enveloped, byte[] encKey, byte[] password) throws Exception
	{
		JcaPEMKeyConverter keys = new JcaPEMKeyConverter().setProvider(BC);
		JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(keys.getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(encKey)
			.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(new String(password).toCharArray()))));
		return new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator().next().getContent(recipient.setProvider(BC));
	}

	public static int DecEnvelopedData(Decrypt d, byte[] enveloped, int len, byte[] encKey, int encKeyLen, byte[] password, int passwordLen) throws Exception
	{
		return run(d, () -> open(Arrays.copyOf(enveloped, len), Arrays.copyOf(encKey, encKeyLen), Arrays.copyOf(password, passwordLen)));
	}

	// R from the two files, left in contentbuf and copied into rBuf.
	public static int GetRFromEnvelnEncData(Decrypt d, String envelopedFile, String encKeyFile, byte[] password, byte[] rBuf, int rBufLen) throws Exception
	{
		return run(d, () -> {
			byte[] r = open(Files.readAllBytes(Paths.get(envelopedFile)), Files.readAllBytes(Paths.get(encKeyFile)), password);
			if (r.length > rBufLen)
				throw new IllegalArgumentException("rBuf is too small for R");
			System.arraycopy(r, 0, rBuf, 0, r.length);
			return r;
		});
	}

	public static int DecryptData(Decrypt d, byte[] data, int len, String logParam) throws Exception
	{
		return seed(d, Cipher.DECRYPT_MODE, data, len, () -> CC_encrypt.confKey(d.GetConfPath()), null);
	}

	public static int DecryptData2(Decrypt d, byte[] data, int len, String logParam, int gubun) throws Exception
	{
		return DecryptData(d, data, len, logParam);
	}

	public static int DecryptDataSessionKeyIV(Decrypt d, byte[] data, int len, byte[] key, byte[] iv, int keyLen, int ivLen) throws Exception
	{
		return seed(d, Cipher.DECRYPT_MODE, data, len, () -> Arrays.copyOf(key, keyLen), Arrays.copyOf(iv, ivLen));
	}

	public static int DecryptDataWithKey(Decrypt d, byte[] data, byte[] material) throws Exception
	{
		return seed(d, Cipher.DECRYPT_MODE, data, data.length, () -> material, null);
	}

	// contentbuf as it stands: the R that DecEnvelopedData or GetRFromEnvelnEncData recovered
	public static int DecryptDataRandom(Decrypt d, byte[] data, int len) throws Exception
	{
		return seed(d, Cipher.DECRYPT_MODE, data, len, () -> Objects.requireNonNull(d.contentbuf, "no R recovered"), null);
	}
}
