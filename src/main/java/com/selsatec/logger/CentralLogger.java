package com.selsatec.logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static logging facade. The context fields below are process-wide statics shared by every thread.
 * The short overloads read them. The overloads with explicit context take those values as
 * arguments and leave the statics unchanged.
 */
public class CentralLogger {

    private static String tenantId;
    private static String assistantId;
    private static String correlationId;
    private static String serviceName;
    private static String action;
    /**
     * Keyed by the text after "logging.fields.". Each inner map holds the sub-fields declared for
     * that key. It is filled once in the static block, and after that only its values change.
     */
    private static final Map<String, Map<String, Object>> dynamicFieldMaps = new HashMap<>();

    public static void setTenantId(String tenantId) {
        CentralLogger.tenantId = tenantId;
    }

    public static void setAssistantId(String assistantId) {
        CentralLogger.assistantId = assistantId;
    }

    public static void setCorrelationId(String correlationId) {
        CentralLogger.correlationId = correlationId;
    }

    public static void setServiceName(String serviceName) {
        CentralLogger.serviceName = serviceName;
    }

    public static void setAction(String action) {
        CentralLogger.action = action;
    }

    private static final Properties configProperties = new Properties();

    private static Logger loggerWithJsonLayout;

    // Static block to load the properties file only once
    static {
        // The resource is read from the classpath. If it is absent, no dynamic fields are defined
        // and every config lookup below returns null.
        try (InputStream input = CentralLogger.class.getClassLoader().getResourceAsStream("logging.properties")) {
            if (input != null) {
                configProperties.load(input);
                // This depends on configProperties and dynamicFieldMaps being declared above this
                // block, so they are initialised first in textual order.
                loadDynamicFields();
            } else {
                System.out.println("Warning: logging.properties not found in classpath. Using default configuration.");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The logger is obtained even when loading fails, so the logging methods still work
        // without the properties file.
        loggerWithJsonLayout = LogManager.getLogger("LOGGER_WITH_JSON_LAYOUT");
    }

    private static void loadDynamicFields() {
        for (String fieldName : configProperties.stringPropertyNames()) {
            if (fieldName.startsWith("logging.fields.")) {
                // String.replace removes every occurrence, not just the prefix. For example,
                // "logging.fields.a.logging.fields.b" becomes "a.b".
                String fieldKey = fieldName.replace("logging.fields.", "");
                String fieldValue = configProperties.getProperty(fieldName);
                // For example, "logging.fields.user=id,name" gives key "user" with sub-fields "id"
                // and "name", both null. The parts are not trimmed, so "id, name" yields " name"
                // with a leading space. setDynamicFieldValue must then match that exact string.
                List<String> subFields = Arrays.asList(fieldValue.split(","));
                Map<String, Object> fieldMap = new HashMap<>();
                for (String subField : subFields) {
                    fieldMap.put(subField, null);  // Initialize sub-field values to null
                }
                dynamicFieldMaps.put(fieldKey, fieldMap);
            }
        }
    }

    // Generic method for logging info with variable number of objects
    public static void info(String message, List<Object> additionalObjects) {
        // The short overloads take action, service and IDs from the static setters. Values never
        // set are logged as null.
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "INFO", null, -1, -1);
    }

    // Method for logging info with variable number of objects and custom parameters
    public static void info(String message, String action, String serviceName, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "INFO", null, -1, -1);
    }

    // Method for logging warn with variable number of objects
    public static void warn(String message, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "WARN", null, -1, -1);
    }

    // Method for logging warn with variable number of objects and custom parameters
    public static void warn(String message, String action, String serviceName, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "WARN", null, -1, -1);
    }

    // Method for logging error with variable number of objects
    public static void error(String message, List<Object> additionalObjects, Throwable exception, int errorCode, int stackTraceOption) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "ERROR", exception, errorCode, stackTraceOption);
    }

    // Method for logging error with variable number of objects and custom parameters
    public static void error(String message, String action, String serviceName, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects, Throwable exception, int errorCode, int stackTraceOption) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "ERROR", exception, errorCode, stackTraceOption);
    }

    // Method for logging trace with variable number of objects
    public static void trace(String message, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "TRACE", null, -1, -1);
    }

    // Method for logging trace with variable number of objects and custom parameters
    public static void trace(String message, String action, String serviceName, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "TRACE", null, -1, -1);
    }

    // Method for logging debug with variable number of objects
    public static void debug(String message, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "DEBUG", null, -1, -1);
    }

    // Method for logging debug with variable number of objects and custom parameters
    public static void debug(String message, String action, String serviceName, String tenantId, String assistantId, String correlationId, List<Object> additionalObjects) {
        Map<String, Object> serviceDetails = extractCallerInfo(action, serviceName);
        Map<String, Object> systemDetails = extractSystemValues();
        log(message, action, tenantId, assistantId, correlationId, additionalObjects, serviceDetails, systemDetails, "DEBUG", null, -1, -1);
    }

    // Generic log method to handle logging
    private static void log(String message, String action, String tenantId, String assistantId, String correlationId, List<Object> objects, Map<String, Object> serviceDetails, Map<String, Object> systemDetails, String level, Throwable throwable, int errorCode, int stackTraceOption) {
        LogMessageBuilder logMessageBuilder = new LogMessageBuilder(message, action, level, tenantId, assistantId, correlationId, objects, serviceDetails, systemDetails, throwable, errorCode, stackTraceOption);
        Map<String, Object> requestBody = logMessageBuilder.build();
        CustomMessage customMessage = new CustomMessage(requestBody);

        // Only the five levels passed by the public methods are mapped. Any other string is
        // silently dropped and nothing is logged.
        switch (level.toUpperCase()) {
            case "INFO":
                loggerWithJsonLayout.info(customMessage);
                break;
            case "WARN":
                loggerWithJsonLayout.warn(customMessage);
                break;
            case "ERROR":
                loggerWithJsonLayout.error(customMessage);
                break;
            case "TRACE":
                loggerWithJsonLayout.trace(customMessage);
                break;
            case "DEBUG":
                loggerWithJsonLayout.debug(customMessage);
                break;
            default:
                // Invalid log level
                break;
        }

    }

    // Extract caller information (package, class, method) and the service name given, else the one from config
    private static Map<String, Object> extractCallerInfo(String action, String serviceInfo) {
        // Get the stack trace and identify the actual caller
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 3 assumes exactly one frame between this method and the user's code: [0]
        // getStackTrace, [1] extractCallerInfo, [2] the public logging method, [3] its caller.
        // Calling this through another helper shifts the caller by one frame.
        String className = stackTrace[3].getClassName(); // Skip getStackTrace, this method and the public logging method
        String methodName = stackTrace[3].getMethodName();

        // Extract package from the class name; a class in the default package has an empty one
        String packageName = className.substring(0, Math.max(className.lastIndexOf("."), 0));

        // The name the caller gave (setter or argument) wins; without one, the configured name is used
        String serviceName = serviceInfo != null ? serviceInfo : configProperties.getProperty("logging.service.name");
        // An empty value is normalised to null, so the JSON shows null rather than an empty
        // string.
        if (serviceName == null || serviceName.isEmpty()) {
            serviceName = null;  // If not found, set it to null
        }

        // Construct the context map with service, package, class, and method information
        Map<String, Object> context = new HashMap<>();
        context.put("name", serviceName);
        context.put("package", packageName);
        context.put("class", className);
        context.put("method", methodName);
        context.put("action", action);

        return context;
    }

    // Extract system information: hostname, thread name and git commit hash
    private static Map<String, Object> extractSystemValues() {
        Map<String, Object> systemInfo = new HashMap<>();
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            systemInfo.put("hostname", hostname);
        } catch (UnknownHostException e) {
            systemInfo.put("hostname", "unknown");
        }

        systemInfo.put("thread", Thread.currentThread().getName());

        String gitCommitHash = configProperties.getProperty("logging.system.gitCommitHash");

        // The key is always present. A missing or empty config value becomes null rather than
        // omitting the key.
        if (gitCommitHash != null && !gitCommitHash.isEmpty()) {
            systemInfo.put("gitCommitHash", gitCommitHash);
        } else {
            systemInfo.put("gitCommitHash", null);
        }

        return systemInfo;
    }

    /**
     * Only sub-fields declared in the properties can be set. Unknown names print a warning and add
     * nothing. A value set here is global and appears in every later message until overwritten.
     */
    public static void setDynamicFieldValue(String fieldName, String subFieldName, Object value) {
        if (dynamicFieldMaps.containsKey(fieldName)) {
            Map<String, Object> fieldMap = dynamicFieldMaps.get(fieldName);
            if (fieldMap.containsKey(subFieldName)) { // Check if the subfield exists
                fieldMap.put(subFieldName, value); // Update the subfield value
            } else {
                System.out.println("Warning: Subfield " + subFieldName + " not found in field " + fieldName);
            }
        } else {
            System.out.println("Warning: Field " + fieldName + " not defined in logging properties.");
        }
    }

    /**
     * Returns the live map, not a copy. LogMessageBuilder embeds these inner maps into every
     * message it builds.
     */
    public static Map<String, Map<String, Object>> getDynamicFieldMaps() {
        return dynamicFieldMaps;
    }

}
