/* Stand-in for the billing SDK's PayApplication: the game only constructs it. */
package com.lyhtgh.pay.application;

public class PayApplication {
}
