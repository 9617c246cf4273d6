// Stand-in for pjsip's pjsua2 call information (native, not served): the role, invite state and
// last status of a call. Roles and states use pjsip's numbers (role 0 is the caller; states 3
// early, 4 connecting, 5 confirmed, 6 disconnected).
package org.pjsip.pjsua2;

public class CallInfo {
    private int role;
    private int state;
    private String stateText = "";
    private int lastStatusCode;
    private String lastReason = "";

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }

    public void setLastReason(String lastReason) {
        this.lastReason = lastReason;
    }
}
