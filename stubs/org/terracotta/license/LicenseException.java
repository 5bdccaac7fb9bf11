// Stand-in for the licence library's LicenseException: a use the installed licence does not allow.
package org.terracotta.license;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
