// Stand-in for pjsip's pjsua2 account (native, not served): a SIP account and its configuration.
package org.pjsip.pjsua2;

public class Account {
    public AccountConfig cfg = new AccountConfig();
}
