/*
 * Holds the outcome of one card read in three plain mutable fields; a WalkerReader listener builds
 * one in processOnline, and WalkerReaderTest expects checkCard to return that same object when a
 * chip read is approved.
 */
package com.sf.upos.reader;

/**
 * Result of a reader transaction: the response code (0 when the card data was handed on, -1 until
 * set), its description and the TLV response that goes back to the reader.
 */
public class TransactionDataResult {

    private int responseCode = -1;
    private String responseCodeDescription;
    private String TLVResponse;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCodeDescription() {
        return responseCodeDescription;
    }

    public void setResponseCodeDescription(String responseCodeDescription) {
        this.responseCodeDescription = responseCodeDescription;
    }

    public String getTLVResponse() {
        return TLVResponse;
    }

    /**
     * Hex TLV text such as 8A023030, read as tag 8A, length 02, value 3030.
     */
    public void setTLVResponse(String TLVResponse) {
        this.TLVResponse = TLVResponse;
    }
}
