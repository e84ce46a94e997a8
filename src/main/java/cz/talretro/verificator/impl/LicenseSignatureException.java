/*
 * Signing failure wrapping its cause, with a fixed localized message that main prints.
 */
package cz.talretro.verificator.impl;

public class LicenseSignatureException extends LicenseException {

	public LicenseSignatureException(Throwable t) {
		super(t);
	}
	
	@Override
	public String getLocalizedMessage() {
		return "Licenci se nepodařilo podepsat.";
	}
	
}
