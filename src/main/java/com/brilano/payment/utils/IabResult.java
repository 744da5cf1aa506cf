/*
 * Holds a code and a message; isSuccess tests for exactly 0, so Play's positive codes and the
 * helper's negative ones all count as failures.
 */
package com.brilano.payment.utils;

/** The outcome of a billing call: Play's response code (0 is success) or the helper's own negative one. */
public class IabResult
{
    int m_response;
    String m_message;

    public IabResult(int response, String message)
    {
        m_response = response;
        m_message = message;
    }

    public int getResponse() { return m_response; }
    public String getMessage() { return m_message; }
    public boolean isSuccess() { return m_response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + m_message + " (response: " + m_response + ")"; }
}
