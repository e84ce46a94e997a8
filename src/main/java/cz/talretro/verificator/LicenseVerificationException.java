/*
 * Wraps any failure found during license verification, keeping the cause.
 */
package cz.talretro.verificator;

/**
 * Obecna vyjimka pri verifikaci licence.
 *
 */
public class LicenseVerificationException extends VerificatorException {

	private static final long serialVersionUID = 9028614758680972803L;

	public LicenseVerificationException(final String msg) {
		super(msg);
	}

	public LicenseVerificationException(final String msg, final Exception exc) {
		super(msg, exc);
	}
	
	/**
	 * Returns a fixed Czech text whatever message was given; the detailed message and cause stay
	 * on getMessage and getCause.
	 */
	@Override
	public String getLocalizedMessage() {
		return "Licenci se nepodařilo ověřit.";
	}

}
