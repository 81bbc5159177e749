/*
 * Carries a Long id that has a getter, no setter, and starts null.
 */
package com.oblerex.product.advertiser.data;

public class AdGroupHasCreative {

    private Long id;

    public Long getId() {
        return id;
    }
}
