/*
 * Command-line entry point with two actions. "sign" loads a PEM holding a private key and
 * certificates, reads the license from a file or standard input, signs it with the last
 * certificate, and writes it to a file or standard output. "verify" parses a license file and
 * checks it against ca.pem. Exit codes are 0 for success, 1 for bad syntax, 2 for a signing error
 * and 3 for a verification error.
 */
package cz.talretro.verificator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hlavni trida pomocne utility pro podepisovani licenci.
 *
 */
public class LicenseSignHelper {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseSignHelper.class);
	
	private static final String SIGN_ACTION = "sign";
	private static final String VERIFY_ACTION = "verify";
	
	/**
	 * Spusteni utility
	 *
	 * @param args
	 *            argumenty
	 */
	public static void main(String[] args) {
		LOG.debug("main(args={})", (Object) args);
		// This runs before checkArguments, so an empty args array never reaches args[0]. Any first
		// argument that contains "help" also prints the help text.
		if (args.length == 0 || "-h".equals(args[0]) || args[0].contains("help")) {
			printHelp();
			System.exit(0);
		}
		if (!checkArguments(args)) {
			printHelp();
			System.exit(1);
		}
		
		if (SIGN_ACTION.equals(args[0])) {
			try {
				PemHolder pem;
				// The PEM stream is closed once loading finishes; from then on only the loaded
				// holder is used.
				try (FileInputStream pemIS = new FileInputStream(args[1])) {
					pem = PemHolder.load(pemIS);
				}
				final LicenseParser parser = new LicenseParser();
				final License license;
				if("-".equals(args[2])) {
					license = parser.parse(System.in);
				} else {
					final File unsignFile = new File(args[2]);
					license = parser.parse(unsignFile);
				}
				
				final OutputStream licOS;
				// With exactly three arguments, the output goes to sign.talretro-license in the
				// working directory.
				if (args.length == 3) {
					String outFile = "sign.talretro-license";
					final File signFile = new File(outFile);
					licOS = new FileOutputStream(signFile);
				} else {
					if ("-".equals(args[3])) {
						licOS = System.out;
					} else {
						String outFile = args[3];
						final File signFile = new File(outFile);
						licOS = new FileOutputStream(signFile);
					}
				}
				// If the PEM holds no certificate, getLastCertificate returns null and the
				// LicenseSigner constructor's null check throws; the catch below turns that into
				// exit code 2.
				LicenseSigner signer = new LicenseSigner(pem.getPrivateKey(), getLastCertificate(pem));
				signer.signAndPrint(license, licOS);
				LOG.info("Successfully signed.");
			} catch (Exception exc) {
				// For this package's exceptions, the localized message is a fixed Czech text, so
				// the stack trace is what shows the actual cause.
				System.err.println(exc.getLocalizedMessage());
				exc.printStackTrace(System.err);
				System.exit(2);
			}
		} else if (VERIFY_ACTION.equals(args[0])) {
			try {
				final License license = new LicenseParser().parse(new File(args[1]));
				// The authority is the last certificate in ca.pem, which is loaded with a null
				// loader; the help text says this file comes from the classpath.
				final X509Certificate authority = getLastCertificate(PemHolder.load("ca.pem", null));
				// The signature check is enabled here, while the certificate validity-period
				// checks are turned off.
				LicenseChecker checker = new LicenseChecker(authority, true, false);
				checker.verifyLicense(license);
				LOG.info("Successfully verified.");
			} catch (Exception exc) {
				System.err.println(exc.getLocalizedMessage());
				exc.printStackTrace(System.err);
				System.exit(3);
			}
		}
		System.exit(0);
	}

	/**
	 * Takes the last certificate in the PEM's order: for three certificates it returns index 2.
	 * Returns null when there are none.
	 */
	public static X509Certificate getLastCertificate(PemHolder pem) {
		if (pem.hasCertificates()) {
			return pem.getCertificates().get(pem.getCertificates().size() - 1);
		}
		return null;
	}

	/**
	 * "sign" accepts three or four arguments and "verify" exactly two. For example, "sign cd.pem
	 * in" passes with length 3.
	 */
	private static boolean checkArguments(String[] args) {
		return (SIGN_ACTION.equals(args[0]) && (args.length == 3 || args.length == 4)) ||
				(VERIFY_ACTION.equals(args[0]) && args.length == 2);
	}
	

	/**
	 * Vypise napovedu na chybovy vystup
	 */
	private static void printHelp() {
		System.err.println("Utilita pro podepisování a ověřování licence.");
		System.err.println("---------------------------------------------");
		System.err.println("Slovníček: cd certifikát - certifikát používaný pro podepisování licencí, je podepsán ca certifikátem");
		System.err.println("           ca certifikát - certifikát pro podepisování cd certifikátů");
		System.err.println("\nSyntaxe podepisování:");
		System.err.println("---------------------");
		System.err.println("java -jar verificator.jar sign cd.pem unsign.talretro-license [sign.talretro-license]");
		System.err.println("kde: cd.pem - soubor s cd certifikátem ve formátu pem");
		System.err.println("     unsign.talretro-license - nepodepsaná licence obsahující cd certifikát");
		System.err.println("     sign.talretro-license - výstup, podepsaná licence, nemusí být uvedena");
		System.err.println("     Pokud se použije místo souboru - bude použit standardní vstup resp. výstup.");
		System.err.println("\nSyntaxe ověřování:");
		System.err.println("---------------------");
		System.err.println("java -jar verificator.jar verify sign.talretro-license");
		System.err.println("kde: sign.talretro-license - soubor, který chceme ověřit");
		System.err.println("     ca.pem - soubor s ca certifikátem ve formátu pem, načítá se z classpath");
		System.err.println("\nChybové stavy:");
		System.err.println("-------------------");
		System.err.println("0 - program skončil bez chyby");
		System.err.println("1 - špatná syntaxe");
		System.err.println("2 - soubor se nepodařilo podepsat kvůli chybě");
		System.err.println("3 - soubor se nepodařilo ověřit kvůli chybě");
	}

}
