// Stand-in for WheelView's item text interface (not served): an item gives the text a wheel shows.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
