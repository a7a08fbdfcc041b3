// Stand-in: texts and prices of the billing service, which can't be had. Nothing is sold here.
package com.solnerel.pay;

public class PayConfig {

    // The price line the callers compare with the stored "priceinfo" to know whether it was loaded.
    public static final String defaultPriceInfo = "VIP会员：30元/年";

    public static String priceInfo = defaultPriceInfo;

    // The price line shown in every VIP prompt.
    public static String vipHint = "开通VIP会员仅需30元/年";
}
