// Stand-in for the Fyber SDK: marker type for ads delivered as objects.
package com.fyber.ads;

public interface Ad {
}
