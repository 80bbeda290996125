/*
 * Turns a log record map into a Log4j message whose text is the record as JSON indented four
 * spaces per level, with one level of nested maps rendered as JSON objects and null values kept as
 * JSON null.
 */
package com.selsatec.logger;

import java.util.Map;

import org.apache.logging.log4j.message.Message;
import org.json.JSONObject;

public class CustomMessage implements Message {

    private final Map<String, Object> requestBody;

    public CustomMessage(Map<String, Object> requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public String getFormattedMessage() {

        JSONObject jsonBody = new JSONObject();
        for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                // Handle nested maps
                JSONObject nestedObject = new JSONObject();
                Map<?, ?> nestedMap = (Map<?, ?>) value;
                for (Map.Entry<?, ?> nestedEntry : nestedMap.entrySet()) {
                    Object nestedValue = nestedEntry.getValue();
                    // org.json drops a key that is put with a null value, so JSONObject.NULL is
                    // put instead to keep the key in the output.
                    nestedObject.put(nestedEntry.getKey().toString(), nestedValue == null ? JSONObject.NULL : nestedValue);
                }
                jsonBody.put(entry.getKey(), nestedObject);
            } else {
                jsonBody.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
        }
        return jsonBody.toString(4);
    }


    @Override
    public String getFormat() {
        return requestBody != null ? requestBody.toString() : "No request body available";
    }

    @Override
    public Object[] getParameters() {
        // No parameters are supplied, because getFormattedMessage builds the whole text itself.
        return new Object[0];
    }

    @Override
    public Throwable getThrowable() {
        return null;
    }
}
