/*
 * The terminal part of getStatus: whether the TMS enabled the terminal, and its gateway
 * credentials.
 */
package com.tellalix.chipdnamobile;

class TerminalStatus {
    private boolean enabled;
    private String terminalId;
    private String transactionKey;
    private String apiKey;
    private String webMisUserName;
    private String webMisPassword;

    boolean isEnabled() { return enabled; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    String getTerminalId() { return terminalId; }
    void setTerminalId(String terminalId) { this.terminalId = terminalId; }

    String getTransactionKey() { return transactionKey; }
    void setTransactionKey(String transactionKey) { this.transactionKey = transactionKey; }

    String getApiKey() { return apiKey; }
    void setApiKey(String apiKey) { this.apiKey = apiKey; }

    String getWebMisUserName() { return webMisUserName; }
    void setWebMisUserName(String webMisUserName) { this.webMisUserName = webMisUserName; }

    String getWebMisPassword() { return webMisPassword; }
    void setWebMisPassword(String webMisPassword) { this.webMisPassword = webMisPassword; }
}
