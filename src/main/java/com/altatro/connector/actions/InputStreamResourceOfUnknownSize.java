/*
 * Wraps an input stream as a Spring resource that reports its length as unknown.
 */
package com.altatro.connector.actions;

import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;

public class InputStreamResourceOfUnknownSize extends InputStreamResource {

    public InputStreamResourceOfUnknownSize(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long contentLength() {
        // Returning -1 keeps Spring's default contentLength from reading the whole stream to count
        // its bytes, which would use up a stream that can be read only once.
        return -1;
    }
}
