/*
 * Declares a contract for loading IMS transaction output, either as one byte array or as an array
 * of byte-array segments, and reading it back as a formatted string; every method may throw
 * UnsupportedEncodingException.
 */
package com.ibm.greenhat.examples.imsconnect;

import java.io.UnsupportedEncodingException;

public interface Interaction
{
    public void setTransactionOutput(byte[] inputIMSBytes,
                                     boolean includeLLZZ) throws UnsupportedEncodingException;

    public void setTransactionOutput(byte[][] inputIMSBytes,
                                     boolean includeLLZZ) throws UnsupportedEncodingException;

    public String getFormattedTransactionOutput(boolean outputHasLLZZ,
                                                boolean outputIsEBCDIC) throws UnsupportedEncodingException;
}
