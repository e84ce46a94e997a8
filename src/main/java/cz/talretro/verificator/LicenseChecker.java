/*
 * Checks a parsed License against a certificate-authority certificate. It reads the certificate
 * embedded in the license, optionally checks the license's XML signature and the validity periods,
 * then checks that the embedded certificate was signed by the authority's key. The flags and the
 * authority are fixed at construction, so each check uses the same settings.
 */
package cz.talretro.verificator;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseChecker {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);
	
	private final DocumentBuilderFactory dbf;
	private final X509Certificate authority;
	private final boolean validateLicense;
	private final boolean validateCertificates;

	/**
	 * Vytvori novou instanci kontrolora
	 * 
	 * @param authority
	 *            certifikat certifikacni autority
	 * @param validateLicense
	 *            true znamena, ze kontroly bude testovat podpis licence. Jinak
	 *            ne.
	 * @param validateCertificates
	 *            true znamena, ze se overi casova platnost certifikatu. Jinak
	 *            ne.
	 */
	public LicenseChecker(final X509Certificate authority, final boolean validateLicense,
			final boolean validateCertificates) {
		super();
		// The null check has to run before the debug log, because the log call dereferences
		// authority.
		Objects.requireNonNull(authority, "authority is null!");
		LOG.debug("LicenseChecker(authority.subjectDN='{}', validateLicense={}, validateCertificates={})", authority.getSubjectDN(), validateLicense, validateCertificates);
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		this.authority = Objects.requireNonNull(authority, "certificate authority is null");
		this.validateLicense = validateLicense;
		this.validateCertificates = validateCertificates;
	}

	/**
	 * Returns normally only when every enabled check passes. Any failure reaches the caller as a
	 * LicenseVerificationException. getCertificate runs first, so a license with a missing
	 * certificate, or with more than one, fails even when both flags are false.
	 */
	public void verifyLicense(final License license) throws LicenseVerificationException {
		LOG.debug("verifyLicense(license={})", license);
		Objects.requireNonNull(license, "license is null!");
		try {
			final X509Certificate licenseCertificate = license.getCertificate();

			if (validateLicense) {
				// A well-formed signature that does not match yields false and is handled here.
				// Technical failures throw LicenseSignatureException, which the catch below
				// handles as a LicenseException.
				if (!license.isSignatureValid()) {
					throw new LicenseVerificationException("License has an invalid signature!");
				}
			}

			if (validateCertificates) {
				// checkValidity compares against the current time and throws a
				// GeneralSecurityException subtype for an expired or not-yet-valid certificate.
				authority.checkValidity();
				licenseCertificate.checkValidity();
			}
			// This check runs whatever the flags are set to. It throws if the license certificate
			// was not signed with the authority's key.
			licenseCertificate.verify(authority.getPublicKey());
			LOG.debug("Successfully verified.");
		} catch (GeneralSecurityException | LicenseException | PemException exc) {
			throw new LicenseVerificationException("Failed to verify license.", exc);
		}
	}

}
