// Stand-in for the maker's tracing client (log4x): one trace, with a fresh random id and the
// call type its context names.
package com.ai.aif.log4x.message.format;

import java.util.UUID;

public class Trace {
    private final String traceId = UUID.randomUUID().toString();
    private String callType;

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public CharSequence getTraceContext() {
        return "traceId=" + traceId + ";callType=" + callType;
    }
}
