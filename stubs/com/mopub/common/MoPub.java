// Stand-in for the MoPub SDK: marker class holding the test switch for load outcomes.
package com.mopub.common;

import com.mopub.mobileads.MoPubErrorCode;

public class MoPub {
    /** Test switch: null = loads fill, NO_FILL = no fill, any other code = that load failure. */
    public static MoPubErrorCode loadError = null;
}
