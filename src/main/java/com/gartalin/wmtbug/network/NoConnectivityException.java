/*
 * An IOException whose getMessage always returns "No Internet Connection".
 */
package com.gartalin.wmtbug.network;

import java.io.IOException;

public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No Internet Connection";
    }

}
