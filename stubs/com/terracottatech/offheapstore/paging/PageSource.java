// Stand-in for the off-heap map engine's PageSource: hands out and takes back regions of memory.
package com.terracottatech.offheapstore.paging;

public interface PageSource {

    /**
     * @return a page of exactly size bytes, or null when there is no room for it
     */
    Page allocate(int size);

    void free(Page page);
}
