/*
 * Receives each String payload delivered to the Spring Cloud Stream binding named "input" and
 * writes it to this class's logger at trace level, prefixed with "[SUB]".
 */
package com.kt.cloud.openstackapigw.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
public class KafkaListener {
    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    @StreamListener(target = "input")
    public void handle(@Payload String event) {
        log.trace("[SUB] " + event);
        
    }

}
