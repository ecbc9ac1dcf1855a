package com.zenlevex.skapi.communication.exceptions;

import java.io.IOException;

/**
 * Exception is thrown in case communication cannot be established.
 *
 */

public class FtkeyCommunicationException extends IOException {
    static final long serialVersionUID = 1L;

    /**
     * An IOException subtype, so callers catching IOException also receive this.
     */
    public FtkeyCommunicationException(String detailMessage) {
        super(detailMessage);
    }
}
