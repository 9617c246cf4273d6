/*
 * Holds an hour and minute chosen in a picker and renders them as zero-padded "HH:mm" text for the
 * picker view.
 */
package ak.im.module;

import com.contrarywind.interfaces.IPickerViewData;

import org.jetbrains.annotations.NotNull;

public final class HourPick implements IPickerViewData {
    private int hour;

    private int minute;

    private final String formatTime(int time){
        // Pads values below 10 with a leading zero: 7 becomes "07", 12 stays "12", so 7 and 5
        // render as "07:05".
        return time < 10 ? "0" + time : "" + time;
    }

    public final int getHour() {
        return this.hour;
    }

    public final int getMinute() {
        return this.minute;
    }

    @Override
    @NotNull
    public String getPickerViewText() {
        return formatTime(this.hour) + ":" + formatTime(this.minute);
    }

    public final void setHour(int hour) {
        this.hour = hour;
    }

    public final void setMinute(int minute) {
        this.minute = minute;
    }
}
