package com.kt.cloud.openstackapigw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

/**
 * Binds "input" (KafkaListener) and "output" (ManilaNetapp events) and enables the asynchronous
 * share tracking.
 */
@SpringBootApplication
@EnableBinding(Processor.class)
@EnableAsync
public class OpenstackApiGwApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpenstackApiGwApplication.class, args);
    }

    /**
     * RestTemplateBuilder picks Apache HttpClient from the classpath, which can send PATCH.
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        // Tests bind MockRestServiceServer to this one bean, so every outgoing call must go
        // through it rather than a RestTemplate of its own.
        return restTemplateBuilder.build();
    }
}
