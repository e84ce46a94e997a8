/*
 * Checks in-process that one LicenseSigner can be reused for two licenses, both verifying against
 * the certificate from ca.pem, and that PemHolder reports a missing resource and unreadable PEM
 * text as PemException.
 */
package cz.talretro.verificator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LicenseSignerTest {

	@Test
	public void oneSignerSignsTwoLicenses() throws Exception {
		final LicenseParser parser = new LicenseParser();
		final LicenseSigner signer = LicenseSignHelperTest.signer("cd.pem");
		final License first = parser.parse(String.format(LicenseSignHelperTest.UNSIGNED, "2030-12-31").getBytes("UTF-8"));
		signer.sign(first);
		final ByteArrayOutputStream second = new ByteArrayOutputStream();
		signer.signAndPrint(parser.parse(String.format(LicenseSignHelperTest.UNSIGNED, "2031-12-31").getBytes("UTF-8")), second);

		final LicenseChecker checker = new LicenseChecker(
				LicenseSignHelper.getLastCertificate(PemHolder.load("ca.pem", null)), true, true);
		// Both results are parsed again from bytes, the first written by toBytes after sign and
		// the second by signAndPrint, so verification sees the serialized form.
		checker.verifyLicense(parser.parse(first.toBytes()));
		checker.verifyLicense(parser.parse(second.toByteArray()));
	}

	@Test
	public void pemErrorsAreReported() throws Exception {
		try {
			// A null loader falls back to the thread's context class loader; the message names the
			// missing path.
			PemHolder.load("missing.pem", null);
			fail("missing resource loaded");
		} catch (PemException exc) {
			assertTrue(exc.getMessage(), exc.getMessage().contains("missing.pem"));
		}
		try {
			// The reader is expected to fail on this certificate body with an IOException, which
			// read wraps in a PemException whose message mentions PEM.
			PemHolder.load("-----BEGIN CERTIFICATE-----\nMIIBAAo=\n-----END CERTIFICATE-----\n");
			fail("broken certificate loaded");
		} catch (PemException exc) {
			assertTrue(exc.getMessage(), exc.getMessage().contains("PEM"));
		}
	}

}
