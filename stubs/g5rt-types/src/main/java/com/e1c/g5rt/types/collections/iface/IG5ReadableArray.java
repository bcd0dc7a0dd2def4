// Stub written for this project: an array that the host hands in.
package com.e1c.g5rt.types.collections.iface;

import java.util.List;

public interface IG5ReadableArray<T> {

    /** The array's items, in order. */
    List<T> asCollection();
}
