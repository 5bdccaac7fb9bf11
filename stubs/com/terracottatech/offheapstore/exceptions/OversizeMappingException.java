// Stand-in for the off-heap map engine's OversizeMappingException: a mapping that no eviction made room for.
package com.terracottatech.offheapstore.exceptions;

public class OversizeMappingException extends RuntimeException {

    public OversizeMappingException() {
        super();
    }
}
