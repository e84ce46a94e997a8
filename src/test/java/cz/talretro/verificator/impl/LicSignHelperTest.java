/*
 * Tests the older LicSign implementation in the impl package: one LicSignHelper built from cd.pem
 * signs two licenses that a key-less verifier accepts against ca.pem, licenses signed by either
 * version verify with the other, and a license signed with other.pem is rejected.
 */
package cz.talretro.verificator.impl;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import cz.talretro.verificator.LicSign;
import cz.talretro.verificator.License;
import cz.talretro.verificator.LicenseChecker;
import cz.talretro.verificator.LicenseParser;
import cz.talretro.verificator.LicenseSignHelper;
import cz.talretro.verificator.LicenseSignHelperTest;
import cz.talretro.verificator.PemHolder;

public class LicSignHelperTest {

	/**
	 * Opens a new stream on each call, since a stream read once is at its end and ca.pem is passed
	 * to several verifications; a missing resource yields null.
	 */
	private static InputStream resource(final String name) {
		return LicSignHelperTest.class.getResourceAsStream("/" + name);
	}

	/**
	 * Fills the UNSIGNED template with the given date and returns the signed license as bytes.
	 */
	private static byte[] sign(final LicSign signer, final String validTo) throws Exception {
		final ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signer.signLicense(new ByteArrayInputStream(String.format(LicenseSignHelperTest.UNSIGNED, validTo).getBytes("UTF-8")), signed);
		return signed.toByteArray();
	}

	@Test
	public void oneHelperSignsTwoLicenses() throws Exception {
		final LicSign signer = new LicSignHelper(resource("cd.pem"));
		final byte[] first = sign(signer, "2030-12-31");
		final byte[] second = sign(signer, "2031-12-31");
		// The no-argument constructor has no key; it is used here only for verification.
		final LicSign verifier = new LicSignHelper();
		verifier.verifyLicense(resource("ca.pem"), new ByteArrayInputStream(first));
		verifier.verifyLicense(resource("ca.pem"), new ByteArrayInputStream(second));
	}

	@Test
	public void licensesOfEitherVersionVerifyWithTheOther() throws Exception {
		final LicenseParser parser = new LicenseParser();
		final LicenseChecker checker = new LicenseChecker(
				LicenseSignHelper.getLastCertificate(PemHolder.load("ca.pem", null)), true, false);
		// A license signed by the older helper must pass the newer checker.
		checker.verifyLicense(parser.parse(sign(new LicSignHelper(resource("cd.pem")), "2030-12-31")));

		final License license = parser.parse(String.format(LicenseSignHelperTest.UNSIGNED, "2030-12-31").getBytes("UTF-8"));
		LicenseSignHelperTest.signer("cd.pem").sign(license);
		// A license signed by the newer LicenseSigner must pass the older verifier.
		new LicSignHelper().verifyLicense(resource("ca.pem"), new ByteArrayInputStream(license.toBytes()));

		final License other = parser.parse(String.format(LicenseSignHelperTest.UNSIGNED, "2030-12-31").getBytes("UTF-8"));
		LicenseSignHelperTest.signer("other.pem").sign(other);
		// Only the impl package's LicenseVerificationException counts as the expected rejection;
		// any other exception propagates and fails the test.
		try {
			new LicSignHelper().verifyLicense(resource("ca.pem"), new ByteArrayInputStream(other.toBytes()));
			fail("license of another authority verified");
		} catch (LicenseVerificationException exc) {
			// ocekavano
		}
	}

}
