// Stand-in for the Tapjoy SDK: a purchase or reward action request.
package com.tapjoy;

public interface TJActionRequest {
}
