/*
 * A crash record stamped with Clock.now() when built; UploadService's crash mode uploads only
 * those sessions that hold at least one such record.
 */
package pro.userx.server.model.request;

import pro.userx.utils.Clock;

/**
 * An uncaught exception's stack trace with the id of the process that crashed.
 */
public class SingleCrashRequest {

    private String stackTrace;
    private String sessionId;
    private long time = Clock.now();

    public SingleCrashRequest(String stackTrace, String sessionId) {
        this.stackTrace = stackTrace;
        this.sessionId = sessionId;
    }
}
