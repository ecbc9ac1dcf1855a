package com.zenlevex.skapi.communication.transport;

import java.io.IOException;

/**
 * Represents session with ZenleVex
 */

public interface FtKeySession {

    /**
     * Opens and returns ISO7816 connection.
     */
    Iso7816Connection openIso7816Connection() throws IOException;
}
