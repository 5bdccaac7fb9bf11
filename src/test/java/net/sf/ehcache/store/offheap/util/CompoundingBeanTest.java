/*
 * Checks CompoundingBean, which presents several MBeans as one and routes names of the form
 * prefix:name to the bean registered under that prefix. It also checks that
 * DelegatingOffHeapPoolableStore forwards each interface method once to its target. The forwarding
 * test builds its target as a dynamic proxy that records every call and answers with the zero
 * value of the method's return type.
 */
package net.sf.ehcache.store.offheap.util;

import static net.sf.ehcache.store.offheap.Stores.MB;
import static net.sf.ehcache.store.offheap.Stores.cache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import net.sf.ehcache.Element;
import net.sf.ehcache.store.offheap.OffHeapStore;
import net.sf.ehcache.store.offheap.pool.OffHeapPoolableStore;

import org.junit.Test;

public class CompoundingBeanTest {

    @Test
    public void compoundingBeanRoutesPrefixedNamesToItsBeans() throws Exception {
        OffHeapStore store = new OffHeapStore(cache("stats", 0, MB));
        store.put(new Element("k", "v"));
        Map<String, Object> beans = new HashMap<String, Object>();
        beans.put("offheap", store.getMBean());
        // The true flag registers the platform memory bean as an MXBean. This gives it the
        // attribute Verbose and the operation gc to route to.
        beans.put("memory", new StandardMBean(ManagementFactory.getMemoryMXBean(), MemoryMXBean.class, true));
        CompoundingBean bean = new CompoundingBean(beans);

        // One put gives a size of 1, returned as a Long.
        assertEquals(1L, bean.getAttribute("offheap:Size"));
        assertEquals(store.getOffHeapSizeInBytes(), bean.getAttribute("offheap:OccupiedMemory"));
        // gc returns void, so the routed invoke yields null; this call triggers a real collection.
        assertNull(bean.invoke("memory:gc", null, null));
        List<String> names = new ArrayList<String>();
        for (MBeanAttributeInfo attribute : bean.getMBeanInfo().getAttributes()) {
            names.add(attribute.getName());
        }
        for (MBeanOperationInfo operation : bean.getMBeanInfo().getOperations()) {
            names.add(operation.getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("offheap:Size", "offheap:AllocatedMemory", "memory:Verbose", "memory:gc")));
        try {
            // A name without a prefix matches no bean and is refused.
            bean.getAttribute("Size");
            fail();
        } catch (AttributeNotFoundException e) {
            // no prefix
        }
        try {
            // An unprefixed operation name fails as a ReflectionException whose cause is
            // AttributeNotFoundException.
            bean.invoke("gc", null, null);
            fail();
        } catch (ReflectionException e) {
            assertTrue(e.getCause() instanceof AttributeNotFoundException);
        }
    }

    @Test
    public void delegatingStoreForwardsEveryCall() throws Exception {
        final List<Method> called = new ArrayList<Method>();
        OffHeapPoolableStore target = (OffHeapPoolableStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OffHeapPoolableStore.class}, (proxy, method, args) -> {
                    called.add(method);
                    return zero(method.getReturnType());
                });
        DelegatingOffHeapPoolableStore store = new DelegatingOffHeapPoolableStore(target);
        // getMethods includes methods inherited from super-interfaces. Each method is invoked on
        // the delegating store with zero arguments, and the target must record that same Method as
        // its latest call.
        for (Method method : OffHeapPoolableStore.class.getMethods()) {
            Object[] args = new Object[method.getParameterTypes().length];
            for (int i = 0; i < args.length; i++) {
                args[i] = zero(method.getParameterTypes()[i]);
            }
            method.invoke(store, args);
            assertEquals(method, called.get(called.size() - 1));
        }
        // The call count must equal the method count, so no call produced extra forwarded calls.
        assertEquals(OffHeapPoolableStore.class.getMethods().length, called.size());
    }

    private static Object zero(Class<?> type) {
        // Element 0 of a new one-slot array holds the type's default: 0 for int, false for
        // boolean, null for any reference type. void is handled first because it cannot be an
        // array component type.
        return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
    }
}
