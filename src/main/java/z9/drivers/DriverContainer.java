package z9.drivers;

/**
 * A running driver with the thread group it was started in.
 */
public class DriverContainer {

   private final DriverBase driver;
   private final ThreadGroup threadGroup;

   public DriverContainer(DriverBase driver, ThreadGroup threadGroup) {
      this.driver = driver;
      this.threadGroup = threadGroup;
   }

   public DriverBase getDriver() {
      return driver;
   }

   public ThreadGroup getThreadGroup() {
      return threadGroup;
   }
}
