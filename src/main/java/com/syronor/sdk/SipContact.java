/*
 * Serializable contact whose compareTo always returns 0, so every pair compares equal.
 */
package com.syronor.sdk;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class SipContact implements Serializable, Comparable<SipContact> {

    @Override
    public int compareTo(@NonNull SipContact o) {
        return 0;
    }
}
