// Stand-in for the caller-ID SDK's process-wide instance, holding its configs.
package com.calldorado;

import android.content.Context;

import com.calldorado.configs.Configs;

public class CalldoradoApplication {
    private static CalldoradoApplication instance;

    private final Configs configs = new Configs();

    public static synchronized CalldoradoApplication H(Context context) {
        if (instance == null) {
            instance = new CalldoradoApplication();
        }
        return instance;
    }

    public Configs b() {
        return configs;
    }

    public Configs u() {
        return configs;
    }
}
