/*
 * Starts the Spring Boot application with scheduling enabled, so configuration classes,
 * controllers and scheduled methods under this package are picked up at launch.
 */
package com.fennenia.meditlistener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class MeditListenerApplication {

    private static final Logger log = LoggerFactory.getLogger(MeditListenerApplication.class);
    public static void main(String[] args) {
        SpringApplication.run(MeditListenerApplication.class, args);
    }
}
