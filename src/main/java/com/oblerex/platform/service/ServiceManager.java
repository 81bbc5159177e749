/*
 * Holds one process-wide ServiceManager, created when the class loads, which owns a single
 * EmergencyMemoryPool handed out by getEmergencyMemoryPool.
 */
package com.oblerex.platform.service;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    private final EmergencyMemoryPool emergencyMemoryPool = new EmergencyMemoryPool();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public EmergencyMemoryPool getEmergencyMemoryPool() {
        return emergencyMemoryPool;
    }
}
