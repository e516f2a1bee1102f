package com.galsario.remote.xpad.dialog;

/**
 * Help for one game pad control.
 */
public class XpadHelpItem1Dialog extends XpadMessageDialog {
    private XpadHelpItemType itemType = XpadHelpItemType.BUTTON;

    public void setItemType(XpadHelpItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    int textRes() {
        return itemType.textRes;
    }
}
