/*
 * Sets the caller context on CentralLogger once, then logs three events that all carry it: an info
 * event with an Order attached, a warn event with no objects, and an error event carrying a caught
 * parse exception.
 */
package example;

import java.util.Arrays;
import java.util.Collections;

import com.selsatec.logger.CentralLogger;

/**
 * Logs a few events the way a caller's code would. Run it with this folder on the classpath, so
 * that its logging.properties is read (see the README).
 */
public class LoggerExample {

    /**
     * Holds private fields with no getters; it is only handed to CentralLogger as an attached
     * object.
     */
    static class Order {
        private final String id;
        private final int quantity;

        Order(String id, int quantity) {
            this.id = id;
            this.quantity = quantity;
        }
    }

    public static void main(String[] args) {
        CentralLogger.setTenantId("tenant-1");
        CentralLogger.setAssistantId("assistant-1");
        CentralLogger.setCorrelationId("corr-42");
        CentralLogger.setServiceName("orders");
        CentralLogger.setAction("checkout");
        // Sets subfield "id" of the dynamic field "user"; an undeclared field or subfield only
        // prints a warning.
        CentralLogger.setDynamicFieldValue("user", "id", "u-7");

        CentralLogger.info("Order received", Arrays.<Object>asList(new Order("A-1", 3)));
        CentralLogger.warn("Stock is low", null);
        try {
            // Parsing "three" always throws, giving a real exception with a stack trace to log.
            Integer.parseInt("three");
        } catch (NumberFormatException e) {
            // 400 is logged as the exception code, and 120 caps the stack text at 120 characters.
            CentralLogger.error("Order rejected", Collections.emptyList(), e, 400, 120);
        }
    }
}
