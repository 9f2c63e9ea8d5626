// Example: prints what Certificate.ExtractCertInfo reads from a DER certificate file.
import java.nio.file.Files;
import java.nio.file.Paths;

import fendetra.Certificate;

public class CertInfo
{
	public static void main(String[] args) throws Exception
	{
		// Reads the whole file as one DER certificate, and its full length is passed as the length
		// to parse.
		byte[] der = Files.readAllBytes(Paths.get(args[0]));
		Certificate cert = new Certificate();
		// A nonzero return means the parse failed; errcode and errmessage then hold the reason,
		// and no field is printed.
		if (cert.ExtractCertInfo(der, der.length) != 0) {
			System.out.println("errcode " + cert.errcode + ": " + cert.errmessage);
			return;
		}
		System.out.println("subject:           " + cert.subject);
		System.out.println("issuer:            " + cert.issuer);
		System.out.println("valid:             " + cert.from + " - " + cert.to);
		System.out.println("policy:            " + cert.policy);
		System.out.println("distributionPoint: " + cert.distributionPoint);
	}
}
