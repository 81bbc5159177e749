/*
 * Builds the Hibernate interceptor for a config by reading an interceptor class name from Config
 * and instantiating that class through its no-argument constructor.
 */
package com.oblerex.db;

import com.oblerex.util.properties.Config;

import org.hibernate.EmptyInterceptor;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;

public class HBInterceptorFactory {

    /**
     * @return an instance of the interceptor class configured for configName, or the empty interceptor
     */
    public static Interceptor getInterceptor(String configName) {
        String className = Config.getInstance().getClassProperty(configName, HBConnection.INTERCEPTOR_CLASS, null);
        // A null class name yields the shared empty interceptor, which does nothing.
        if (className == null) {
            return EmptyInterceptor.INSTANCE;
        }
        try {
            return (Interceptor) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as an unknown class or a missing constructor, surfaces
            // as a HibernateException naming the class and the config.
            throw new HibernateException("Cannot create interceptor " + className + " for " + configName, e);
        }
    }
}
