/*
 * Wraps one started driver so the driver lists can hold it and hand it back.
 */
package z9.drivers;

/**
 * A running driver.
 */
public class DriverContainer {

   private final DriverBase driver;

   public DriverContainer(DriverBase driver) {
      this.driver = driver;
   }

   public DriverBase getDriver() {
      return driver;
   }
}
