package jrun.servlet;

import java.io.IOException;

/**
 * The connection of a servlet request, through which response headers are written.
 */
public interface ServletConnection {

    /**
     * Throws IOException when the header cannot be written to the connection.
     */
    public void writeHeader(String name, String value) throws IOException;
}
