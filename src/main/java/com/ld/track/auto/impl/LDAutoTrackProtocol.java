/*
 * Registers the auto-track module under the name ld_module_autotrack and routes invokeMethod calls
 * by name to LDAutoTrackProtocolImpl, which init creates.
 */
package com.ld.track.auto.impl;

import android.content.Context;

import com.ld.sdk.protocol.IProtocol;
import com.ld.sdk.util.LDLog;

public class LDAutoTrackProtocol implements IProtocol {
    private boolean mEnable = true;
    private LDAutoTrackProtocolImpl mProtocolImpl;

    @Override
    public void init(Context context) {
        try {
            mProtocolImpl = new LDAutoTrackProtocolImpl();
        } catch (Exception e) {
            LDLog.e(e);
        }
    }

    @Override
    public void setEnable(boolean enable) {
        if (mEnable != enable) {
            this.mEnable = enable;
        }
    }

    @Override
    public String getName() {
        return "ld_module_autotrack";
    }

    @Override
    public boolean isEnabled() {
        return mEnable;
    }

    @Override
    public <T> T invokeMethod(String methodName, Object... args) {
        return mProtocolImpl.invokeModuleFunction(methodName, args);
    }
}
