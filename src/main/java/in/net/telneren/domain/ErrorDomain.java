/*
 * Carries an error code, a message and a parameter map in public fields, all set by the one
 * constructor, which keeps the caller's map itself rather than a copy.
 */
package in.net.telneren.domain;

import java.util.HashMap;

public class ErrorDomain {

    public int errorCode;
    public String errorMessage;
    public HashMap<String,String> params;

    public ErrorDomain(int errorCode, String errorMessage, HashMap<String, String> params) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.params = params;
    }
}
