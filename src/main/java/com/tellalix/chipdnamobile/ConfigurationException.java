/*
 * Checked exception for a configuration problem, carrying a ConfigurationErrorCode.
 */
package com.tellalix.chipdnamobile;

public class ConfigurationException extends Exception {

    private final ConfigurationErrorCode configurationErrorCode;

    public ConfigurationException(ConfigurationErrorCode configurationErrorCode) {
        // The message is the code's error string, so getMessage and the code agree. A null code
        // fails here with a NullPointerException.
        super(configurationErrorCode.getErrorString());
        this.configurationErrorCode = configurationErrorCode;
    }

    public ConfigurationErrorCode getConfigurationErrorCode() {
        return configurationErrorCode;
    }

    /**
     * Returns the same code as getConfigurationErrorCode, only widened to the
     * AbstractChipDnaMobileErrorCode type.
     */
    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return configurationErrorCode;
    }
}
