// Stand-in for the cache framework's DefaultElementValueComparator: values compared by equals.
package net.sf.ehcache.store;

import java.util.Objects;

import net.sf.ehcache.Element;

public class DefaultElementValueComparator implements ElementValueComparator {

    public boolean equals(Element e1, Element e2) {
        if (e1 == null || e2 == null) {
            return e1 == e2;
        }
        return Objects.equals(e1.getObjectValue(), e2.getObjectValue());
    }
}
