package com.selsatec.logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the flat key/value map for a single log event. Later puts overwrite earlier ones on a key
 * clash.
 */
public class LogMessageBuilder {

    private String message;

    private String action;
    private String level;
    private String tenantId;
    private String assistantId;
    private String correlationId;
    private List<Object> additionalObjects;
    Map<String, Object> serviceDetails;
    Map<String, Object> systemDetails;
    private Throwable exception;
    private int errorCode;
    private int stackTraceOption;

    /**
     * Loads its own copy of the same resource, through CentralLogger's class loader.
     */
    private static final Properties configProperties = new Properties();

    // Static block to load the properties file only once
    static {
        try (InputStream input = CentralLogger.class.getClassLoader().getResourceAsStream("logging.properties")) {
            if (input != null) {
                configProperties.load(input);
            } else {
                System.out.println("Warning: logging.properties not found in classpath. Using default configuration.");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public LogMessageBuilder(String message, String action, String level, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects, Map<String, Object> serviceDetails, Map<String, Object> systemDetails, Throwable exception, int errorCode, int stackTraceOption) {
        this.message = message;
        this.action = action;
        this.level = level;
        this.tenantId = tenantId;
        this.assistantId = assistantId;
        this.correlationId = correlationId;
        // A null list is treated as empty, so the loop in build needs no null check.
        this.additionalObjects = additionalObjects != null ? additionalObjects : new ArrayList<>();
        this.serviceDetails = serviceDetails;
        this.systemDetails = systemDetails;
        this.exception = exception;
        this.errorCode = errorCode;
        this.stackTraceOption = stackTraceOption;
    }


    public Map<String, Object> build() {
        Map<String, Object> requestBody = new HashMap<>();

        // Add timestamp, level, and message
        requestBody.put("timestamp", Instant.now().toString());
        requestBody.put("level", level);
        requestBody.put("message", message);

        // Add dynamic fields to requestBody
        Map<String, Map<String, Object>> dynamicFieldMaps = CentralLogger.getDynamicFieldMaps();
        for (Map.Entry<String, Map<String, Object>> entry : dynamicFieldMaps.entrySet()) {
            String fieldName = entry.getKey();
            Map<String, Object> fieldMap = entry.getValue();
            // The inner map is stored by reference, not copied. The JSON therefore shows the
            // values present when the message is formatted. A dynamic field named "level" or
            // "message" overwrites those entries, while names like "tenantId" or "service" are
            // overwritten by the puts below.
            requestBody.put(fieldName, fieldMap);
        }

        // Handle exceptions if present
        if (exception != null) {
            Map<String, Object> exceptionDetails = new HashMap<>();
            exceptionDetails.put("type", exception.getClass().getName());
            exceptionDetails.put("message", exception.getMessage());
            exceptionDetails.put("code", errorCode);

            String stackTrace = getStackTrace(exception, stackTraceOption);
            exceptionDetails.put("stack", stackTrace);

            requestBody.put("exception", exceptionDetails);
        } else {
            // The "exception" key is always present, with null when there is no exception.
            requestBody.put("exception", null); // Even if no exception, add a null field
        }

        // Add tenant, assistant and correlation ID information
        requestBody.put("tenantId", tenantId);
        requestBody.put("assistantId", assistantId);
        requestBody.put("correlationId", correlationId);

        // Add service and system details
        requestBody.put("service", serviceDetails);
        requestBody.put("system", systemDetails);

        // Add additional objects with their names
        for (Object obj : additionalObjects) {
            // A null element throws here. Two objects of the same class share one key, so the
            // later one wins. A class whose lower-cased simple name equals a fixed key replaces
            // that entry.
            String className = obj.getClass().getSimpleName().toLowerCase();  // Get class name without package

            // Create a map to store the object's fields
            Map<String, Object> objectFields = new HashMap<>();
            // Only fields declared on the class itself are read, including static ones. Inherited
            // fields are not included.
            Field[] fields = obj.getClass().getDeclaredFields();

            // Use reflection to get field names and values from the object
            for (Field field : fields) {
                try {
                    // A private field of a platform class (String, Integer, ...) cannot be opened on Java 9+
                    field.setAccessible(true);
                    objectFields.put(field.getName(), field.get(obj));
                } catch (IllegalAccessException | RuntimeException e) {
                    e.printStackTrace();
                }
            }

            // Add the map into requestBody with the lower-cased simple class name as the key
            requestBody.put(className, objectFields);
        }

        return requestBody;
    }

    // Helper to get stack trace as a string
    private String getStackTrace(Throwable exception, int stackTraceOption) {
        StringBuilder stackTrace = new StringBuilder();

        // Do not print stack trace if stackTraceOption is -1
        if (stackTraceOption == -1) {
            return null;
        }

        StackTraceElement[] stackTraceElements = exception.getStackTrace();

        // If stackTraceOption is 0, print the full stack trace
        if (stackTraceOption == 0) {
            for (StackTraceElement element : stackTraceElements) {
                stackTrace.append(element.toString()).append("\n");
            }
        } else {
            // Print at least the configured minimum number of characters (default is 10)
            int minChars = Integer.parseInt(configProperties.getProperty("logging.exception.stack.min.chars", "10"));
            // The budget is never below the minimum. For example, option 5 with min 10 gives 10
            // characters, and -7 also gives 10.
            int charsToPrint = Math.max(stackTraceOption, minChars);

            for (StackTraceElement element : stackTraceElements) {
                String elementString = element.toString();
                // Append the substring of the stack trace element
                int i = 0;
                // The budget is shared across elements. With 50 and a first element of 40
                // characters, the output is 40 characters, a newline, then the first 10 characters
                // of the next element.
                while (charsToPrint > 0 && i < elementString.length()) {
                    stackTrace.append(elementString.charAt(i));
                    i++;
                    charsToPrint--;
                }
                // Newlines do not count against the budget, and none follows the line that uses up
                // the budget.
                if (charsToPrint <= 0) break;
                stackTrace.append("\n");
            }
        }

        return stackTrace.toString();
    }
}
