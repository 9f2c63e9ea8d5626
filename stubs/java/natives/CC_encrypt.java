// Stand-in for the native library libCC_encrypt: the natives of fendetra.Encrypt, done with Bouncy Castle.
package natives;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import fendetra.Encrypt;

public class CC_encrypt
{
	static final Provider BC = new BouncyCastleProvider();

	// As the native does through JNI: the result to o.sendByteArrayResults, errcode (145 for a missing file) and errmessage set by name.
	static int run(Object o, Callable<byte[]> job) throws ReflectiveOperationException
	{
		int code = 0;
		String message = null;
		try {
			byte[] out = job.call();
			o.getClass().getMethod("sendByteArrayResults", byte[].class, int.class).invoke(o, out, out.length);
		} catch (Exception e) {
			code = e instanceof NoSuchFileException ? 145 : -1;
			message = String.valueOf(e);
		}
		o.getClass().getField("errcode").setInt(o, code);
		o.getClass().getField("errmessage").set(o, message);
		return code;
	}

	// SEED/CBC/PKCS5Padding: the key is the first 16 bytes of the key material; the IV an explicit one, else the next 16 bytes, else zeros.
	static int seed(Object o, int mode, byte[] data, int len, Callable<byte[]> material, byte[] iv) throws ReflectiveOperationException
	{
		return run(o, () -> {
			byte[] m = material.call();
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
			cipher.init(mode, new SecretKeySpec(m, 0, 16, "SEED"), new IvParameterSpec(iv != null ? iv : Arrays.copyOfRange(m, 16, 32)));
			return cipher.doFinal(data, 0, len);
		});
	}

	// CCKey.key in the conf directory, else in /usr/local/NPKI/
	static byte[] confKey(String conf) throws Exception
	{
		return Files.readAllBytes(Paths.get(conf.isEmpty() ? "/usr/local/NPKI" : conf, "CCKey.key"));
	}

	public static int EncEnvelopedData(Encrypt e, byte[] data, int len, byte[] cert, int certLen) throws Exception
	{
		return run(e, () -> {
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CC_certificate.x509(Arrays.copyOf(cert, certLen))).setProvider(BC));
			return g.generate(new CMSProcessableByteArray(Arrays.copyOf(data, len)), new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(BC).build()).getEncoded();
		});
	}

	public static int EncryptData(Encrypt e, byte[] data, int len, String logParam) throws Exception
	{
		return seed(e, Cipher.ENCRYPT_MODE, data, len, () -> confKey(e.GetConfPath()), null);
	}

	public static int EncryptData2(Encrypt e, byte[] data, int len, String logParam, int gubun) throws Exception
	{
		return EncryptData(e, data, len, logParam);
	}

	public static int EncryptDataSessionKeyIV(Encrypt e, byte[] data, int len, byte[] key, byte[] iv, int keyLen, int ivLen) throws Exception
	{
		return seed(e, Cipher.ENCRYPT_MODE, data, len, () -> Arrays.copyOf(key, keyLen), Arrays.copyOf(iv, ivLen));
	}

	public static int EncryptDataWithKey(Encrypt e, byte[] data, byte[] material) throws Exception
	{
		return seed(e, Cipher.ENCRYPT_MODE, data, data.length, () -> material, null);
	}

	public static int MakeRandomNumber(Encrypt e, int n)
	{
		byte[] random = new byte[n];
		new SecureRandom().nextBytes(random);
		e.sendByteArrayResultsrandombuf(random, n);
		return e.errcode = 0;
	}

	public static int EncryptDataRandom(Encrypt e, byte[] data, int len) throws Exception
	{
		return seed(e, Cipher.ENCRYPT_MODE, data, len, () -> Objects.requireNonNull(e.randombuf, "no random number made"), null);
	}
}
