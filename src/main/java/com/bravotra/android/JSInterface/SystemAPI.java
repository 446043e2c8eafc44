package com.bravotra.android.JSInterface;

import android.content.Context;

public class SystemAPI {

    Context mContext;

    public SystemAPI(Context context) {
        mContext = context;
    }
}
