package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;

import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;

/**
 * Answers identity calls on a user context from a credential cache, and caches
 * the user context's String answers.
 */
public class UserContextIdentityInterceptor implements MethodInterceptor {
    // Logger
    private static final Logger logger = Logger.getLogger(UserContextIdentityInterceptor.class);

    // Cache of the answers
    private final CredentialCacheManager cacheManager;
    // The user context that answers what is not cached
    private final UserContextInterface userContext;

    /**
     * @param cacheManager
     *            cache of the answers
     * @param userContext
     *            the user context
     */
    public UserContextIdentityInterceptor(CredentialCacheManager cacheManager,
            UserContextInterface userContext) {
        this.cacheManager = cacheManager;
        this.userContext = userContext;
    }

    /**
     * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Cached under the method's name and arguments
        String name = invocation.getMethod().getName()
                + Arrays.toString(invocation.getArguments());
        String cached = cacheManager.get(name);
        if (null != cached) {
            if (logger.isDebugEnabled()) {
                logger.debug("Answering " + name + " from the identity cache");
            }
            return cached;
        }
        Object answer = AopUtils.invokeJoinpointUsingReflection(userContext,
                invocation.getMethod(), invocation.getArguments());
        if (answer instanceof String) {
            cacheManager.put(name, (String) answer);
        }
        return answer;
    }
}
