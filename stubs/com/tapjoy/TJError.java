// Stand-in for the Tapjoy SDK: a request error with a message.
package com.tapjoy;

public class TJError {
    public final String message;

    TJError(String message) {
        this.message = message;
    }
}
