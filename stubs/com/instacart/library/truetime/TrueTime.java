// Stand-in for TrueTime (com.github.instacart:truetime-android): nothing initialises it here, so now() always throws.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {
    public static Date now() {
        throw new IllegalStateException("You need to call init() on TrueTime at least once.");
    }
}
