package app.util;

/**
 * Stand-in for the FailureInfo type of the MSA-style device-id SDK, which no registry here serves:
 * the answer a supplier gives where it can't serve a request. The callers give it no details.
 */
public class FailureInfo {
    public FailureInfo() {
    }
}
