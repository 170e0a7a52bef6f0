/*
 * Spring condition that reads the SoReal install location from the registry and, when one is
 * found, caches it for DllConfig so the DLL bean gets created.
 */
package com.fennenia.meditlistener.config;

import com.fennenia.meditlistener.context.RegistryPathContextHolder;
import com.fennenia.meditlistener.utils.RegistryPath;
import com.fennenia.meditlistener.utils.RegistryUtil;

import org.junit.platform.commons.util.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class SorealPathCondition implements Condition {



    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String path = RegistryUtil.readKey(RegistryPath.SOREAL.getName(),"InstallLocation");
        // A null, empty or whitespace-only value returns false, so the conditioned bean is not
        // registered.
        if(StringUtils.isNotBlank(path)){
            RegistryPathContextHolder.put(RegistryPath.SOREAL.getName(),path);
            return true;
        }
        return false;
    }
}
