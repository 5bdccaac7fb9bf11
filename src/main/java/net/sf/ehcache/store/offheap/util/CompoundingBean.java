package net.sf.ehcache.store.offheap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**
 * Compounds multiple MBean instances.  Attribute and operation names are
 * prefixed with the key of the supplied {@link DynamicMBean}.
 *
 */
public class CompoundingBean implements DynamicMBean {
  /**
   * Keyed by prefix. Outside names take the form "prefix:name", and the prefix must be one of
   * these keys.
   */
  private final Map<String, DynamicMBean> beans = new HashMap<String, DynamicMBean>();

  /**
   * Creates a {@code CompoundingBean} from the supplied beans.  If the object is not
   * a dynamic MBean it is wrapped in a {@link StandardMBean}.
   * @param beans the beans to compound, keyed by their name prefix
   * @throws NotCompliantMBeanException if any bean is not an instance of {@link DynamicMBean} and cannot be wrapped in {@link StandardMBean}.
   */
  public CompoundingBean(Map<String, Object> beans) throws NotCompliantMBeanException {
    for (Map.Entry<String, Object> e : beans.entrySet()) {
      if (e.getValue() instanceof DynamicMBean) {
        this.beans.put(e.getKey(), (DynamicMBean) e.getValue());
      } else {
        // With a null interface, StandardMBean derives the management interface from the object's
        // class by the standard MBean naming rule. It throws NotCompliantMBeanException if there
        // is none.
        this.beans.put(e.getKey(), new StandardMBean(e.getValue(), null));
      }
    }
  }

  @Override
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // getPrefix rejects a prefix that names no registered bean.
    return beans.get(getPrefix(attribute)).getAttribute(getName(attribute));
  }

  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
      ReflectionException {
    // The value is forwarded under the unprefixed name.
    beans.get(getPrefix(attribute.getName())).setAttribute(new Attribute(getName(attribute.getName()), attribute.getValue()));
  }

  @Override
  public AttributeList getAttributes(String[] attributes) {
    // Names that are malformed or fail are dropped without notice, so the result may be shorter
    // than the request. Entries keep their full prefixed names.
    AttributeList results = new AttributeList(attributes.length);
    for (String a : attributes) {
      try {
        results.add(new Attribute(a, beans.get(getPrefix(a)).getAttribute(getName(a))));
      } catch (JMException ex) {
        continue;
      }
    }

    return results;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    AttributeList results = new AttributeList(attributes.size());
    for (Object o : attributes) {
      Attribute a = (Attribute) o;
      try {
        beans.get(getPrefix(a.getName())).setAttribute(new Attribute(getName(a.getName()), a.getValue()));
        // Only successful sets are reported, each as the caller's original prefixed attribute.
        results.add(a);
      } catch (JMException ex) {
        continue;
      }
    }
    return results;
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    try {
      return beans.get(getPrefix(actionName)).invoke(getName(actionName), params, signature);
    } catch (AttributeNotFoundException e) {
      throw new ReflectionException(e);
    }
  }

  private String getPrefix(String name) throws AttributeNotFoundException {
    // A limit of 2 splits at the first colon only: "a:b:c" gives prefix "a" and name "b:c". A name
    // with no colon, or whose prefix names no registered bean, is rejected.
    String[] elements = name.split(":", 2);
    if (elements.length != 2 || !beans.containsKey(elements[0])) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[0];
  }

  private String getName(String name) throws AttributeNotFoundException {
    String[] elements = name.split(":", 2);
    if (elements.length != 2) {
      throw new AttributeNotFoundException("Invalid compound attribute name");
    }
    return elements[1];
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
    List<MBeanConstructorInfo> constructors = new ArrayList<MBeanConstructorInfo>();
    List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
    List<MBeanNotificationInfo> notifications = new ArrayList<MBeanNotificationInfo>();

    StringBuilder compoundName = new StringBuilder();

    for (Map.Entry<String, DynamicMBean> e : beans.entrySet()) {
      String prefix = e.getKey() + ":";
      MBeanInfo info = e.getValue().getMBeanInfo();

      // Each class name is preceded by ':', e.g. "Compound Bean Of :X:Y". The order follows
      // HashMap iteration.
      compoundName.append(':').append(info.getClassName());

      for (MBeanAttributeInfo a : info.getAttributes()) {
        attributes.add(new MBeanAttributeInfo(prefix + a.getName(), a.getType(), a.getDescription(), a.isReadable(), a.isWritable(),
            a.isIs()));
      }

      for (MBeanConstructorInfo c : info.getConstructors()) {
        constructors.add(new MBeanConstructorInfo(prefix + c.getName(), c.getDescription(), c.getSignature()));
      }

      for (MBeanOperationInfo o : info.getOperations()) {
        operations.add(new MBeanOperationInfo(prefix + o.getName(), o.getDescription(), o.getSignature(), o.getReturnType(), o
            .getImpact()));
      }

      for (MBeanNotificationInfo n : info.getNotifications()) {
        // Notification types are kept as they are; only the name gets the prefix.
        notifications.add(new MBeanNotificationInfo(n.getNotifTypes(), prefix + n.getName(), n.getDescription()));
      }
    }

    return new MBeanInfo(CompoundingBean.class.getName(), "Compound Bean Of " + compoundName, attributes
        .toArray(new MBeanAttributeInfo[0]), constructors.toArray(new MBeanConstructorInfo[0]), operations
        .toArray(new MBeanOperationInfo[0]), notifications.toArray(new MBeanNotificationInfo[0]));
  }
}
