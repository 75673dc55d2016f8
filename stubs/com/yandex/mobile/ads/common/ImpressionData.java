// Stand-in for the Yandex Mobile Ads SDK class of this name.
package com.yandex.mobile.ads.common;

public final class ImpressionData {
}
