// Stand-in for pjsip's pjsua2 account configuration (native, not served): its video settings.
package org.pjsip.pjsua2;

public class AccountConfig {
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }
}
