// Stand-in for the ad SDK's ad listener (the real SDK is not available here).
package com.vervewireless.advert;

public interface AdListener {
    void onNoAdReturned();
}
