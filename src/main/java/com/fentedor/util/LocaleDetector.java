/*
 * Only the language part of the default locale is checked, so zh_CN and zh_TW both give "zh".
 */
package com.fentedor.util;

import java.util.Locale;

/**
 * 语言检测：JVM 默认语言为中文时返回 "zh"，否则返回 "en"
 */
public final class LocaleDetector {

    private LocaleDetector() {}

    public static String detect() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }
}
