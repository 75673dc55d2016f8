// Stand-in for the AppMetrica class of this name.
package com.yandex.metrica;

public final class YandexMetricaConfig {

    /**
     * The key is ignored here; the built config holds nothing.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
