/*
 * A publisher that holds and exposes only a boxed Long id.
 */
package com.oblerex.product.publisher.data;

public class Publisher {

    private Long id;

    public Long getId() {
        return id;
    }
}
