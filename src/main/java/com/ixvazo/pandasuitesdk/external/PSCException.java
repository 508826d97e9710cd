/*
 * Error value handed to SDK callbacks. It pairs a failure category with an optional underlying
 * Java exception, and it cannot be thrown because it does not extend Exception. Both fields stay
 * mutable through setters.
 */
package com.ixvazo.pandasuitesdk.external;

public class PSCException{

    public enum PSCExceptionType {
        Unknown,
        NotAllowed,
        NoInternetConnection,
        NoLoggedUser,
        UnableToCreateFiles,
        FilesCorrupted,
        CanceledByUser ,
        InvalidUserOrBadPassword,
        UnableToCreateProjectData,
        ParsingJSON,
        GeneratingJSON,
    }

    /**
     * Defaults to Unknown with a null cause. The no-argument constructor chains down to this same
     * pair.
     */
    private PSCExceptionType type = PSCExceptionType.Unknown;
    private Exception exception = null;

    public PSCException() {
        this(PSCExceptionType.Unknown);
    }

    public PSCException(PSCExceptionType type) {
        this(type, null);
    }

    public PSCException(PSCExceptionType type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }


    public Exception getException() {
        return exception;
    }

    public PSCExceptionType getType() {
        return type;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setType(PSCExceptionType type) {
        this.type = type;
    }
}
