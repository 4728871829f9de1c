/*
 * Event carrying the platform version string reported in the metadata response.
 */
package com.altatro.connector.register;

public record PlatformVersionReceivedEvent(String platformVersion){
}
