// Stands in for the maker's base library (com.huyanh.base): the callback of its banner ad.
package callback;

public interface AdListener {
    void onAdFailed();

    void onAdLoaded();
}
