package kr.co.callalin.android.sns.email.util;

import android.content.Context;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * The SDK's strings through the locale manager once NPAccount made it, else the context's.
 */
public class NPLocalizedStringWrapper {
    private final Context context;

    public NPLocalizedStringWrapper(Context context) {
        this.context = context;
    }

    public String getString(int id) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
        if (localeManager != null) {
            return localeManager.getString(id);
        }
        return context.getString(id);
    }
}
