/*
 * Signals a failure while signing or validating a license signature.
 */
package cz.talretro.verificator;

/**
 * Vyjimka pri chybe u podepisovani licence
 *
 */
public class LicenseSignatureException extends LicenseException {

	private static final long serialVersionUID = -9020515905570854708L;

	public LicenseSignatureException(final String msg, final Exception exc) {
		super(msg, exc);
	}

	public LicenseSignatureException(final String msg) {
		super(msg);
	}

	/**
	 * Always returns the same fixed Czech text, even for validation failures; the message passed
	 * in is still available through getMessage.
	 */
	@Override
	public String getLocalizedMessage() {
		return "Licenci se nepodařilo podepsat.";
	}
	
}
