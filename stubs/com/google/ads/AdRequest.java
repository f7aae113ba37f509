// Stand-in for the ad library's request: ad services are not rebuilt here.
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL here; the library has more codes.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
