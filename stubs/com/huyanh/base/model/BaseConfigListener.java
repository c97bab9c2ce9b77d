// Stands in for the maker's base library (com.huyanh.base): the callback of a remote-config load.
package com.huyanh.base.model;

public interface BaseConfigListener {
    void onSuccess();

    void onFailed();
}
