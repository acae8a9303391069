package com.kt.cloud.openstackapigw.configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the ApplicationContext so that classes made outside Spring injection, such as the API
 * clients, can look up beans.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {
    /**
     * Null until Spring calls setApplicationContext, so a lookup before the context is ready
     * fails.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
