// Stand-in for the MSA OAID SDK (com.bun.miitmdid); this is not the vendor's code.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();

    void shutDown();
}
