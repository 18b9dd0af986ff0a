package com.bribetra.commons.tracing;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

/**
 * Passes the tracer's active span context, injected as a text map and written as a JSON object,
 * to the setter when a scope opens, and clears it when the scope closes. Without an active span
 * nothing is passed. Failures are logged and never thrown.
 */
public class JsonTracingScopeFactory {

    private final TracingSpanContextSetter setter;
    private final Logger logger;

    public JsonTracingScopeFactory(TracingSpanContextSetter setter, Logger logger) {
        this.setter = setter;
        this.logger = logger;
    }

    public TracingScope createTracingScope(Tracer tracer) {
        Span span = tracer == null ? null : tracer.activeSpan();
        if (span == null) {
            return () -> { };
        }
        try {
            Map<String, String> carrier = new LinkedHashMap<>();
            tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new TextMapAdapter(carrier));
            setter.set(new Gson().toJson(carrier).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.log(Level.WARNING, "could not pass the span context", e);
            return () -> { };
        }
        return () -> {
            try {
                setter.set(null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "could not clear the span context", e);
            }
        };
    }
}
