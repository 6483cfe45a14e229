// Replacement of Android-PickerView's interface com.contrarywind.listener.OnItemSelectedListener: told the item a wheel settled on.
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
