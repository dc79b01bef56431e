// Stand-in for the maker's tracing client (log4x), which cannot be had: each thread carries one
// Trace, made on first use.
package com.ai.aif.log4x;

import com.ai.aif.log4x.message.format.Trace;

public class Log4xClient {
    private static final Log4xClient INSTANCE = new Log4xClient();

    private final ThreadLocal<Trace> currentTrace = ThreadLocal.withInitial(Trace::new);

    public static Log4xClient getInstance() {
        return INSTANCE;
    }

    public Trace getCurrentTrace() {
        return currentTrace.get();
    }

    /** The current trace's context text. */
    public String getTraceContext() {
        return getCurrentTrace().getTraceContext().toString();
    }
}
