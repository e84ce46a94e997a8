/*
 * Declares the two license operations: signing a license XML stream into an output stream, and
 * verifying a signed license against a CA certificate stream.
 */
package cz.talretro.verificator;

import cz.talretro.verificator.impl.LicenseSignatureException;
import cz.talretro.verificator.impl.LicenseVerificationException;

import java.io.InputStream;
import java.io.OutputStream;

public interface LicSign {

    public void signLicense(InputStream licenseXml, OutputStream signedLicenseXml) throws LicenseSignatureException;

    public void verifyLicense(InputStream caCertIS, InputStream licIS) throws LicenseVerificationException;

}
