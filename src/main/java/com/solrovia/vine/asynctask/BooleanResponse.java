/*
 * Response with a Boolean status beside the error. The no-argument form starts at false with no
 * error, and ok() marks success.
 */
package com.solrovia.vine.asynctask;

public class BooleanResponse extends Response {

    private Boolean status;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public BooleanResponse(Boolean status, Error error) {
        super(error);
        this.status = status;
    }

    /**
     * Leaves status null, not false.
     */
    public BooleanResponse(Error error) {
        super(error);
    }

    public BooleanResponse() {
        super(null);
        status = false;
    }

    public void ok() {
        status = true;
    }

}
