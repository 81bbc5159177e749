package com.oblerex.platform.service;

/**
 * Memory held from the start, to be let go when the process runs out of memory so that it can shut down.
 */
public class EmergencyMemoryPool {
    private volatile byte[] reserve = new byte[1024 * 1024];

    public void free() {
        reserve = null;
    }
}
