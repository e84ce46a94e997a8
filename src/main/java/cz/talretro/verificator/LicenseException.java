/*
 * Checked exception for license-handling failures, carrying a message and an optional cause.
 */
package cz.talretro.verificator;

/**
 * Obecna vyjimka pri praci s licencimi.
 *
 */
public class LicenseException extends VerificatorException {

	private static final long serialVersionUID = 1151863393850103684L;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(String msg, Exception exc) {
		super(msg, exc);
	}
	
	/**
	 * Returns a fixed Czech text whatever message was passed in; getMessage still returns the
	 * original text.
	 */
	@Override
	public String getLocalizedMessage() {
		return "Chyba při práci s utilitou pro podepisování a ověřování licence.";
	}

}
