// Stand-in: the "获取VIP" screen of the billing service: the same notice as PayActivityV2. It
// answers unpaid and never sets "payapp".
package com.solnerel.pay;

public class Page_GetVIP extends PayActivityV2 {
}
