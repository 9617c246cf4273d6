// Stand-in for the AVD media engine's room information (not served). A room that is never
// joined has no status to report.
package cn.tee3.avd;

public class RoomInfo {

    public enum RoomStatus {
    }
}
