package com.syrenor.sphonelibs.weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syronor.sdk.SipCoreManager;

/**
 * Holds the SIP address to call (its text) and the name to show for it.
 */
public class AddressText extends TextView implements SipCoreManager.AddressType {
    private String displayedName;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getDisplayedName() {
        return displayedName;
    }

    @Override
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }
}
