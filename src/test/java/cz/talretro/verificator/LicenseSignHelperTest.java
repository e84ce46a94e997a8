/*
 * Runs the command-line main classes of both utility versions in child JVMs and checks their exit
 * codes, standard error text and written files. Each run uses the running JVM's java.home and
 * class path, works inside the per-test temporary folder, and always gets unsigned.xml on standard
 * input. The static helpers resource, signer and UNSIGNED are also used by the other test classes,
 * which sign and verify licenses in-process with the same PEM resources.
 */
package cz.talretro.verificator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.talretro.verificator.impl.LicSignHelper;

/**
 * Prikazy obou verzi utility, spustene v samostatnem procesu java na testovaci classpath
 * (main konci volanim System.exit, ca.pem je v testovacich zdrojich).
 */
public class LicenseSignHelperTest {

	private static final String NEW_MAIN = LicenseSignHelper.class.getName();
	/**
	 * The older main from the impl package gets the same commands, so both versions are held to
	 * the same arguments and messages.
	 */
	private static final String OLD_MAIN = LicSignHelper.class.getName();

	/** Nepodepsana licence, %s je datum platnosti. */
	public static final String UNSIGNED = "<license><product>verificator</product><validTo>%s</validTo></license>";

	/**
	 * A fresh directory per test, deleted afterwards; it is the child processes' working
	 * directory, so output named by a relative path such as "signed.xml" ends up under
	 * folder.getRoot().
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Turns a classpath resource into a file-system path for the child process arguments;
	 * File(URI) accepts only file URIs, so this works only while test resources lie on disk, and a
	 * missing resource fails with NullPointerException.
	 */
	static String resource(final String name) throws URISyntaxException {
		return new File(LicenseSignHelperTest.class.getResource("/" + name).toURI()).getPath();
	}

	/** Podepisovatel s klicem a certifikatem ze zadaneho PEM v testovacich zdrojich, jako v prikazu sign. */
	public static LicenseSigner signer(final String pemName) throws Exception {
		// PemHolder.load reads the stream to its end before returning, so closing it here leaves
		// the signer independent of the stream; a missing resource gives a null stream, which load
		// rejects with NullPointerException.
		try (InputStream input = LicenseSignHelperTest.class.getResourceAsStream("/" + pemName)) {
			final PemHolder pem = PemHolder.load(input);
			return new LicenseSigner(pem.getPrivateKey(), LicenseSignHelper.getLastCertificate(pem));
		}
	}

	/** Vysledek procesu: kod ukonceni, standardni vystup a chybovy vystup. */
	private static final class Run {
		/**
		 * The value returned by waitFor, the child's exit code.
		 */
		int exit;
		String out;
		String err;
	}

	/** Spusti main v novem procesu; na standardnim vstupu je vzdy nepodepsana licence. */
	private Run run(final String mainClass, final String... args) throws Exception {
		// Using the same java.home and java.class.path lets the child find the compiled classes
		// and test resources such as ca.pem, cd.pem and unsigned.xml.
		final List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Output goes to files rather than pipes because it is read only after waitFor; an unread
		// pipe could fill up and block the child forever.
		final File out = folder.newFile();
		final File err = folder.newFile();
		final Run run = new Run();
		// waitFor blocks until the child exits; the command line has no timeout, so a hanging main
		// hangs the test.
		run.exit = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectInput(new File(resource("unsigned.xml"))).redirectOutput(out).redirectError(err)
				.start().waitFor();
		run.out = text(out);
		run.err = text(err);
		return run;
	}

	private static String text(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * No arguments (or -h for the older main) must print usage to standard error and exit 0; a
	 * missing file argument or the unknown command "check" must exit 1.
	 */
	@Test
	public void helpAndSyntaxErrors() throws Exception {
		Run help = run(NEW_MAIN);
		assertEquals(0, help.exit);
		// The expected text ends in "\n", so the match also requires that line ending in the
		// child's output.
		assertTrue(help.err, help.err.contains("java -jar verificator.jar verify sign.talretro-license\n"));
		assertEquals(1, run(NEW_MAIN, "verify").exit);
		assertEquals(1, run(NEW_MAIN, "check", "signed.xml").exit);
		help = run(OLD_MAIN, "-h");
		assertEquals(0, help.exit);
		assertTrue(help.err, help.err.contains("java -jar verificator.jar verify sign.talretro-license\n"));
	}

	@Test
	public void signCommandWritesSignedLicense() throws Exception {
		// "signed.xml" is relative, so it resolves against the temporary folder that serves as the
		// working directory.
		final Run toFile = run(NEW_MAIN, "sign", resource("cd.pem"), resource("unsigned.xml"), "signed.xml");
		assertEquals(toFile.err, 0, toFile.exit);
		assertTrue(toFile.err, toFile.err.contains("Successfully signed."));
		final String signed = text(new File(folder.getRoot(), "signed.xml"));
		assertTrue(signed, signed.contains("<certBytes>-----BEGIN CERTIFICATE-----"));
		assertTrue(signed, signed.contains("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"));

		// klic v PKCS#8, licence ze standardniho vstupu na standardni vystup
		final Run piped = run(NEW_MAIN, "sign", resource("other.pem"), "-", "-");
		assertEquals(piped.err, 0, piped.exit);
		// endsWith checks that the Signature is the last child of the root element and that
		// nothing, not even a newline, follows it.
		assertTrue(piped.out, piped.out.contains("<certBytes>") && piped.out.endsWith("</Signature></license>"));
	}

	@Test
	public void verifyCommandAcceptsOnlyIntactLicenseOfTheAuthority() throws Exception {
		final File signed = folder.newFile("signed.xml");
		final File other = folder.newFile("other.xml");
		final File tampered = folder.newFile("tampered.xml");
		final LicenseParser parser = new LicenseParser();
		// Both licenses are signed in-process from the same unsigned file, one with cd.pem and one
		// with other.pem.
		signer("cd.pem").signAndPrint(parser.parse(new File(resource("unsigned.xml"))), signed);
		signer("other.pem").signAndPrint(parser.parse(new File(resource("unsigned.xml"))), other);
		// Only the text after signing changes, so the Signature element stays as it was while the
		// signed content differs from what was signed.
		Files.write(tampered.toPath(), text(signed).replace("2030-12-31", "2099-12-31").getBytes(StandardCharsets.UTF_8));

		final Run good = run(NEW_MAIN, "verify", signed.getPath());
		assertEquals(good.err, 0, good.exit);
		assertTrue(good.err, good.err.contains("Successfully verified."));
		// Exit code 3 covers all three rejections: altered content, a signature by a key from
		// other.pem, and no signature at all.
		assertEquals(3, run(NEW_MAIN, "verify", tampered.getPath()).exit);
		assertEquals(3, run(NEW_MAIN, "verify", other.getPath()).exit);
		assertEquals(3, run(NEW_MAIN, "verify", resource("unsigned.xml")).exit);
	}

	@Test
	public void olderMainSignsAndVerifies() throws Exception {
		final Run sign = run(OLD_MAIN, "sign", resource("cd.pem"), resource("unsigned.xml"), "signed.xml");
		assertEquals(sign.err, 0, sign.exit);
		// The file written by the older sign command is verified by the same older main, end to
		// end.
		final Run verify = run(OLD_MAIN, "verify", new File(folder.getRoot(), "signed.xml").getPath());
		assertEquals(verify.err, 0, verify.exit);
		assertTrue(verify.err, verify.err.contains("Successfully verified."));
	}

}
