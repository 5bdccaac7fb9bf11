// Stand-in for the cache framework's copy strategy: copies an element by serializing it.
package net.sf.ehcache.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

public class SerializationCopyStrategy {

    /**
     * Does one serialize-and-deserialize round trip, while the framework's strategy splits this
     * into copyForWrite and copyForRead.
     */
    public Element copy(Element element) {
        if (element == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(element);
            out.close();
            return (Element) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException e) {
            throw new CacheException("Failed to copy element " + element, e);
        } catch (ClassNotFoundException e) {
            throw new CacheException("Failed to copy element " + element, e);
        }
    }
}
