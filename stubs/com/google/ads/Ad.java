// Stand-in for the ad library's Ad type: ad services are not rebuilt here.
package com.google.ads;

public interface Ad {
}
