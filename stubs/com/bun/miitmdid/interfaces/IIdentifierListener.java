// Stand-in for the MSA device identifier SDK: receives the identifier lookup result.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
