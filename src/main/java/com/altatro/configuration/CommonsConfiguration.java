package com.altatro.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AgentProperties.class)
public class CommonsConfiguration {

  /**
   * Boot configures no RestTemplateBuilder in a reactive web application, but the extension HTTP
   * client builds its RestTemplates from one.
   */
  @Bean
  public RestTemplateBuilder restTemplateBuilder() {
    // Built bare, so no RestTemplateCustomizer beans or Boot message-converter setup apply to
    // RestTemplates built from it.
    return new RestTemplateBuilder();
  }
}
