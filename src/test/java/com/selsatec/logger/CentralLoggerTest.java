/*
 * Tests CentralLogger by sending the LOGGER_WITH_JSON_LAYOUT logger's events into an in-memory
 * appender and parsing each captured message as JSON. captureEvents runs once and swaps the
 * console appender for the capture. resetContext then empties the captured list and nulls the
 * static context before every test, because values set through the setters persist from call to
 * call. Each test logs through CentralLogger and inspects the newest event through last().
 */
package com.selsatec.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CentralLoggerTest {

    /** Keeps the formatted message of each event that reaches LOGGER_WITH_JSON_LAYOUT. */
    static class CapturingAppender extends AbstractAppender {
        /**
         * Kept in arrival order, so index 0 is a test's first event once resetContext has cleared
         * the list.
         */
        final List<String> messages = new ArrayList<>();

        CapturingAppender() {
            // Passes no filter and no layout, with ignoreExceptions set to true; the JSON is
            // therefore read from the event's own formatted message.
            super("Capture", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
        }
    }

    /**
     * Its constant private fields are expected back under the key "order", with their values.
     */
    static class Order {
        private final String id = "A-1";
        private final int quantity = 3;
    }

    /**
     * Static, so the one instance attached in captureEvents serves every test.
     */
    private static final CapturingAppender capture = new CapturingAppender();

    @BeforeAll
    static void captureEvents() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig config = context.getConfiguration().getLoggerConfig("LOGGER_WITH_JSON_LAYOUT");
        // Takes the console appender off this logger, so events reach only the capture.
        config.removeAppender("JsonConsole");
        // The appender is started before it is attached, so it accepts events as soon as loggers
        // are updated.
        capture.start();
        config.addAppender(capture, null, null);
        // Makes existing loggers pick up the changed configuration; without this step, events
        // could still go to the old appender list.
        context.updateLoggers();
    }

    @BeforeEach
    void resetContext() {
        capture.messages.clear();
        CentralLogger.setTenantId(null);
        CentralLogger.setAssistantId(null);
        CentralLogger.setCorrelationId(null);
        CentralLogger.setServiceName(null);
        CentralLogger.setAction(null);
    }

    private static JSONObject last() {
        // Fails with an index error if nothing was captured, since it reads the element at size
        // minus one.
        return new JSONObject(capture.messages.get(capture.messages.size() - 1));
    }

    private static Throwable thrown() {
        try {
            // Always throws, so the return of null is never reached.
            Integer.parseInt("not a number");
            return null;
        } catch (NumberFormatException e) {
            return e;
        }
    }

    @Test
    void shortOverloadsLogTheSetContextAtEachLevel() throws Exception {
        CentralLogger.setTenantId("t1");
        CentralLogger.setAssistantId("a1");
        CentralLogger.setCorrelationId("c1");
        CentralLogger.setAction("checkout");

        CentralLogger.info("hello", null);
        JSONObject event = last();
        assertEquals("INFO", event.getString("level"));
        assertEquals("hello", event.getString("message"));
        assertEquals("t1", event.getString("tenantId"));
        assertEquals("a1", event.getString("assistantId"));
        assertEquals("c1", event.getString("correlationId"));
        JSONObject service = event.getJSONObject("service");
        assertEquals("checkout", service.getString("action"));
        assertEquals("com.selsatec.logger", service.getString("package"));
        assertEquals(CentralLoggerTest.class.getName(), service.getString("class"));
        // The service block names the calling test method and class, not CentralLogger.
        assertEquals("shortOverloadsLogTheSetContextAtEachLevel", service.getString("method"));
        JSONObject system = event.getJSONObject("system");
        assertEquals(Thread.currentThread().getName(), system.getString("thread"));
        assertEquals("abc123", system.getString("gitCommitHash"));
        // Instant.parse throws on a timestamp that is not ISO-8601, which fails the test.
        Instant.parse(event.getString("timestamp"));

        CentralLogger.warn("w", null);
        CentralLogger.debug("d", null);
        CentralLogger.trace("t", null);
        CentralLogger.error("e", null, null, 1, -1);
        // One info event plus four more; the loop offsets by one to skip the info event.
        assertEquals(5, capture.messages.size());
        String[] levels = {"WARN", "DEBUG", "TRACE", "ERROR"};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], new JSONObject(capture.messages.get(i + 1)).getString("level"));
        }
    }

    @Test
    void explicitOverloadsLogThePassedValuesAndKeepTheStatics() {
        CentralLogger.setTenantId("static-tenant");
        CentralLogger.setAction("static-action");

        // Tenant, assistant, correlation and action are passed directly and override the statics
        // for this call only.
        CentralLogger.warn("explicit", "refund", null, "t2", "a2", "c2", null);
        JSONObject event = last();
        assertEquals("t2", event.getString("tenantId"));
        assertEquals("a2", event.getString("assistantId"));
        assertEquals("c2", event.getString("correlationId"));
        assertEquals("refund", event.getJSONObject("service").getString("action"));

        CentralLogger.info("short", null);
        event = last();
        assertEquals("static-tenant", event.getString("tenantId"));
        // The correlation id is still null from resetContext, and it is written as a JSON null
        // rather than left out.
        assertTrue(event.isNull("correlationId"));
        assertEquals("static-action", event.getJSONObject("service").getString("action"));
    }

    @Test
    void serviceNameComesFromTheCallerElseFromTheProperties() throws Exception {
        CentralLogger.info("no name", null);
        assertEquals("test-service", last().getJSONObject("service").getString("name"));

        CentralLogger.setServiceName("billing");
        CentralLogger.info("setter", null);
        assertEquals("billing", last().getJSONObject("service").getString("name"));

        // The explicit service name "payments" wins over the "billing" set through the setter.
        CentralLogger.error("explicit", "pay", "payments", null, null, null, null, null, 0, -1);
        assertEquals("payments", last().getJSONObject("service").getString("name"));

        CentralLogger.setServiceName("");
        CentralLogger.info("empty", null);
        // An empty name set through the setter gives a JSON null, not the "test-service" default
        // seen with no name set.
        assertTrue(last().getJSONObject("service").isNull("name"));

        Object hostname = last().getJSONObject("system").get("hostname");
        assertEquals(InetAddress.getLocalHost().getHostName(), hostname);
    }

    @Test
    void errorLogsTheExceptionWithTheChosenStack() {
        Throwable exception = thrown();
        int elements = exception.getStackTrace().length;

        // A stack budget of -1 leaves the stack null, while the type, message and code are still
        // logged.
        CentralLogger.error("failed", null, exception, 42, -1);
        JSONObject details = last().getJSONObject("exception");
        assertEquals(NumberFormatException.class.getName(), details.getString("type"));
        assertEquals(exception.getMessage(), details.getString("message"));
        assertEquals(42, details.getInt("code"));
        assertTrue(details.isNull("stack"));

        // A budget of 0 logs the whole stack, one line per element, starting with the top frame.
        CentralLogger.error("failed", null, exception, 42, 0);
        String whole = last().getJSONObject("exception").getString("stack");
        assertEquals(elements, whole.split("\n").length);
        assertEquals(exception.getStackTrace()[0].toString(), whole.split("\n")[0]);

        // Below the configured minimum of 30 the minimum is used; the budget runs across elements.
        CentralLogger.error("failed", null, exception, 42, 5);
        assertEquals(30, last().getJSONObject("exception").getString("stack").length());
        // Example: with a 60-character top frame, the budget is 70, so the output is that frame, a
        // newline, and the first 10 characters of the next frame; newlines are not counted.
        int budget = exception.getStackTrace()[0].toString().length() + 10;
        CentralLogger.error("failed", null, exception, 42, budget);
        String cut = last().getJSONObject("exception").getString("stack");
        assertEquals(budget, cut.replace("\n", "").length());
        assertEquals(2, cut.split("\n").length);

        CentralLogger.error("no exception", null, null, 42, 0);
        // With no exception, the whole exception entry is JSON null.
        assertTrue(last().isNull("exception"));
    }

    @Test
    void declaredDynamicFieldsAppearAndUndeclaredOnesOnlyWarn() {
        CentralLogger.setDynamicFieldValue("user", "id", "u-7");
        CentralLogger.info("first", null);
        CentralLogger.debug("second", null);
        // The value set once appears in both later events, so dynamic values persist across calls.
        for (String message : capture.messages) {
            assertEquals("u-7", new JSONObject(message).getJSONObject("user").getString("id"));
        }

        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is swapped because the warnings are printed there, not logged; the finally block
        // restores it even if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CentralLogger.setDynamicFieldValue("account", "id", "x");
            CentralLogger.setDynamicFieldValue("user", "email", "x");
        } finally {
            System.setOut(original);
        }
        assertTrue(printed.toString().contains("Warning: Field account not defined"));
        assertTrue(printed.toString().contains("Warning: Subfield email not found in field user"));
        CentralLogger.info("third", null);
        JSONObject event = last();
        // The rejected values are not stored, so neither key appears.
        assertFalse(event.has("account"));
        assertFalse(event.getJSONObject("user").has("email"));
    }

    @Test
    void objectsAreLoggedUnderTheirClassNameAndNullListIsSkipped() {
        CentralLogger.trace("with object", Collections.<Object>singletonList(new Order()));
        // The object is keyed by its lower-cased simple class name, and its private fields are
        // read.
        JSONObject order = last().getJSONObject("order");
        assertEquals("A-1", order.getString("id"));
        assertEquals(3, order.getInt("quantity"));

        // A platform object's private fields cannot be opened; the event is still logged
        CentralLogger.trace("with string", Collections.<Object>singletonList("text"));
        assertEquals("with string", last().getString("message"));

        CentralLogger.trace("without", null);
        // A null object list adds no object keys, but the event is still logged.
        assertFalse(last().has("order"));
        assertEquals("without", last().getString("message"));
    }
}
