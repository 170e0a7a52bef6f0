/*
 * Loads the native LinkPicTools DLL through JNA as a Spring bean, but only when
 * SorealPathCondition has found the SoReal install location.
 */
package com.fennenia.meditlistener.config;

import com.sun.jna.Native;
import com.fennenia.meditlistener.context.RegistryPathContextHolder;
import com.fennenia.meditlistener.service.LinkPicTools;
import com.fennenia.meditlistener.utils.RegistryPath;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DllConfig {

    @Bean
    @Conditional(SorealPathCondition.class)
    public LinkPicTools linkPicTools(){
        // The condition has already run and stored the install path in the holder, so JNA searches
        // that folder for the DLL.
        System.setProperty("jna.library.path", RegistryPathContextHolder.get(RegistryPath.SOREAL.getName()));
        return Native.load ("LinkPicTools.dll", LinkPicTools.class);
    }
}
