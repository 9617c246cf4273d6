// Stand-in for the AVD media engine's room information (not served). A room here, with no one
// else in it, has no status to report.
package cn.tee3.avd;

public class RoomInfo {

    public enum RoomStatus {
    }
}
