/*
 * Plain holder for an error id and message; the no-argument constructor leaves errorId null and
 * message empty.
 */
package com.belritro.privilegemovies.network;

public class NetworkError
{
    public String errorId;
    public String message = "";

    public NetworkError()
    {

    }

    public NetworkError(String errorId, String message)
    {
        this.errorId = errorId;
        this.message = message;
    }
}
