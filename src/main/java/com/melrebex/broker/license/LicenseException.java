package com.melrebex.broker.license;

/**
 * license 파일이 없거나, 잘못되었거나, 기간이 지났을 때.
 */
public final class LicenseException extends Exception {

    private static final long serialVersionUID = 4260946419212370522L;

    /**
     * A checked exception that carries only a message, so callers must handle license failures.
     */
    public LicenseException(String message) {
        super(message);
    }
}
