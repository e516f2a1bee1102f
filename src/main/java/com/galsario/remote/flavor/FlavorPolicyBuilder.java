/*
 * Holds one process-wide FlavorPolicy, created by reflection on the first call to create.
 */
package com.galsario.remote.flavor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlavorPolicyBuilder {
    private static final Logger log = LoggerFactory.getLogger("ST-Main");
    
    private static FlavorPolicy instance = null;

    /**
     * Only the first successful call instantiates. Later calls return the stored instance whatever
     * class is passed. If instantiation fails, the error is logged, null is returned, and the next
     * call tries again.
     */
    public static synchronized  <T extends FlavorPolicy> T create(Class<T> c) {

        if (instance == null) {
            try {
                instance = c.newInstance();
            } catch (IllegalAccessException e) {
                log.error("FlavorPolicyBuilder IllegalAccessException:\n", e);
            } catch (InstantiationException e) {
                log.error("FlavorPolicyBuilder InstantiationException:\n", e);
            }
        }
        return (T)instance;
    }
}
