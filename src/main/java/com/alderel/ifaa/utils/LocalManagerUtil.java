package com.alderel.ifaa.utils;

import java.util.Locale;

/**
 * The system language, as the IFAA prompts know it: simplified Chinese, traditional Chinese,
 * English, or another language.
 */
public class LocalManagerUtil {

    public enum LanguageEnum {
        CN, FT, EN, OTHER
    }

    public static LanguageEnum getSysLanguage() {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? LanguageEnum.FT : LanguageEnum.CN;
        }
        return "en".equals(locale.getLanguage()) ? LanguageEnum.EN : LanguageEnum.OTHER;
    }
}
