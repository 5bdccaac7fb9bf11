// Stand-in for the cache framework's ElementValueComparator: decides whether two elements' values match.
package net.sf.ehcache.store;

import net.sf.ehcache.Element;

public interface ElementValueComparator {

    boolean equals(Element e1, Element e2);
}
