/*
 * Keeps the started drivers in start order and finds one by type. The list is copy-on-write, so a
 * loop over it works on a snapshot: drivers added or cleared during a dispatch neither reach that
 * loop nor break it.
 */
package z9.drivers;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running drivers, in the order they were started.
 */
public class DriverContainers implements Iterable<DriverContainer> {

   private final List<DriverContainer> containers = new CopyOnWriteArrayList<>();

   public void add(DriverContainer container) {
      containers.add(container);
   }

   public void clear() {
      containers.clear();
   }

   @CheckForNull
   public DriverContainer find(Class<?> driverClass) {
      for (DriverContainer c : containers) {
         // isInstance also matches subclasses, and the earliest started match wins.
         if (driverClass.isInstance(c.getDriver())) {
            return c;
         }
      }
      return null;
   }

   @CheckForNull
   public <T> T findDriver(Class<T> driverClass) {
      final DriverContainer c = find(driverClass);
      return (c == null) ? null : driverClass.cast(c.getDriver());
   }

   @Override
   public Iterator<DriverContainer> iterator() {
      return containers.iterator();
   }
}
