package com.elvalio.itelmobiledialer.customview;

/**
 * Told when the user flips a LabeledSwitch. Setting the state from code does not call it.
 */
public interface OnToggledListener {
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
