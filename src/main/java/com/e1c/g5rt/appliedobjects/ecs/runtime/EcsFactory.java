/*
 * Static factory that builds Ecs instances, either handing a caller-supplied scheduled executor to
 * the Ecs constructor or using the no-argument constructor, which passes null instead.
 */
package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.annotations.Nonnull;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Служит для создания экземпляра объекта "Ecs".
 */
public final class EcsFactory {

    //region Construction
    

    private EcsFactory() {
    }
    
    public static Ecs createEcsWithExternalExecutorService(
            final @Nonnull ScheduledExecutorService externalExecutorService
            ) {
        return new Ecs(externalExecutorService);
    }
    
    public static Ecs createEcs() {
        return new Ecs();
    }
    
    //endregion
}
