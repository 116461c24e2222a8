/*
 * Tests the per-value rules of ColumnSpec, the checks NxAnalyticsConfiguration runs over a whole
 * configuration, and how NxAdapterConfiguration validates an event's parameters. spec and column
 * build column JSON by string concatenation, so each test sets the type, value source and
 * restrictions directly. check first asserts that the column parsed without errors, then feeds it
 * accepted and rejected values. The configuration tests join a fixed client section with common
 * and per-event parameter lists, and they read only isValid.
 */
package com.lanlevel.nxsignal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The column rules validateEventData applies to every value, and how a configuration and an
 * adapter's events are read.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnSpecTest {

    /**
     * Builds a required column named c. The restrictions argument is inserted as raw JSON, so it
     * must itself be valid JSON, such as {} or an object literal. type and source are inserted
     * without escaping.
     */
    private static ColumnSpec spec(String type, String source, String restrictions) throws Exception {
        return new ColumnSpec(new JSONObject("{\"column_name\":\"c\",\"shortname\":\"c\",\"transport_type\":\""
                + type + "\",\"required\":true,\"value_source\":\"" + source + "\",\"restrictions\":" + restrictions + "}"));
    }

    /**
     * Asserts isValid before testing any value and prints getErrors on failure, so a broken
     * restriction fails as a spec error rather than as a surprising value result.
     */
    private static void check(ColumnSpec spec, Object[] valid, Object[] invalid) {
        assertTrue(spec.getErrors().toString(), spec.isValid());
        for (Object value : valid) {
            assertTrue("valid: " + value, spec.validateValue(value));
        }
        for (Object value : invalid) {
            assertFalse("invalid: " + value, spec.validateValue(value));
        }
    }

    @Test
    public void stringLengthPatternAndValidValues() throws Exception {
        // The empty string fails length_min 1, and nine characters exceed length 8. Econ_f and
        // econ-f break the lowercase pattern, and a number and null are rejected. The numeric
        // range on this string column still leaves the spec valid.
        check(spec("STRING", "SDK", "{\"length_min\":1,\"length\":8,\"pattern\":\"^[a-z0-9_]*$\",\"range\":[0]}"),
                new Object[] {"econ_f", "a", "12345678"},
                new Object[] {"", "123456789", "Econ_f", "econ-f", 5, null});
        // Only listed valid_values pass, and the match is case-sensitive, since Code fails.
        check(spec("STRING", "DEVELOPER|SDK", "{\"length\":16,\"valid_values\":[\"currency\",\"code\"]}"),
                new Object[] {"code"}, new Object[] {"cash", "Code"});
    }

    @Test
    public void numberRangesWithExclusiveBoundsAndValidValues() throws Exception {
        // With range_min_exclusive, the bound 0 fails but 10 passes. An INTEGER column also
        // accepts a Long and a fractional Double such as 7.9, but rejects the numeric string "5".
        check(spec("INTEGER", "DEVELOPER", "{\"range\":[0,10],\"range_min_exclusive\":true}"),
                new Object[] {1, 10, 5L, 7.9}, new Object[] {0, -1, 11, "5"});
        // range_max_exclusive reverses the case: 0 passes and 10 fails.
        check(spec("INTEGER", "DEVELOPER", "{\"range\":[0,10],\"range_max_exclusive\":true}"),
                new Object[] {0, 9}, new Object[] {10});
        // A two-element range is inclusive at both ends by default: -720 and 720 pass, and one
        // step beyond either end fails.
        check(spec("SHORT", "SDK", "{\"range\":[-720,720]}"), new Object[] {-720, 720}, new Object[] {721, -721});
        // A one-element range sets only a minimum, so 1.7e9 passes and -0.5 fails.
        check(spec("FLOAT", "SDK", "{\"range\":[0]}"), new Object[] {0.0, 1.7e9}, new Object[] {-0.5});
        // 1 and 2 pass despite range [5], while 6 fails, so the valid_values list decides on its
        // own. 2L fails, so the list match tells a Long apart from the Integer 2.
        check(spec("INTEGER", "DEVELOPER", "{\"valid_values\":[1,2],\"range\":[5]}"),
                new Object[] {1, 2}, new Object[] {3, 6, 2L});
    }

    @Test
    public void booleansAndUnsupportedOrBrokenColumns() throws Exception {
        // BOOLEAN accepts a Boolean, the strings FALSE and 0, and the number 1, but not yes, 2 or
        // null.
        check(spec("BOOLEAN", "SDK", "{}"), new Object[] {true, "FALSE", 1, "0"}, new Object[] {"yes", 2, null});

        // An ETL column with an empty transport type is unsupported yet still a valid spec, and
        // validateValue rejects the value tried on it.
        ColumnSpec etl = spec("", "ETL", "{\"range\":[0]}");
        assertFalse(etl.isSupportedColumnSpec());
        assertTrue(etl.isValid());
        assertFalse(etl.validateValue("1.2.3.4"));
        // DIMENSION_TABLE is unsupported too, while the combined source DEVELOPER|SDK counts as
        // supported.
        assertFalse(spec("", "DIMENSION_TABLE", "{}").isSupportedColumnSpec());
        assertTrue(spec("STRING", "DEVELOPER|SDK", "{}").isSupportedColumnSpec());

        // An unknown transport type and a non-numeric range entry each make the spec invalid.
        assertFalse(spec("DATE", "DEVELOPER", "{}").isValid());
        assertFalse(spec("INTEGER", "DEVELOPER", "{\"range\":[\"low\"]}").isValid());
        // A spec holding only transport_type collects exactly one error.
        ColumnSpec noName = new ColumnSpec(new JSONObject("{\"transport_type\":\"STRING\"}"));
        assertEquals(1, noName.getErrors().size());
    }

    /**
     * A client section with the fields these configurations use. It is inserted without braces, so
     * callers add the surrounding object.
     */
    private static final String CLIENT = "\"analytics_configuration\":{\"api_server_url\":{},\"config_server_url\":{},"
            + "\"max_log_size\":1,\"remote_logging\":false,\"partner_id\":\"p\",\"app_id\":\"a\","
            + "\"config_version\":\"1\",\"error_event_channel_enabled\":false}";

    /**
     * An optional SDK string column. An empty shortname is allowed, and several columns may share
     * it.
     */
    private static String column(String name, String shortname) {
        return "{\"column_name\":\"" + name + "\",\"shortname\":\"" + shortname
                + "\",\"transport_type\":\"STRING\",\"required\":false,\"value_source\":\"SDK\"}";
    }

    /**
     * Wraps the client section with an empty adapters list, the given common parameters and one
     * econ_f event holding own, then reports whether the whole configuration is valid.
     */
    private static boolean valid(String common, String own) throws Exception {
        return new NxAnalyticsConfiguration(new JSONObject("{" + CLIENT + ",\"adapters\":[],\"parameters_for_all_events\":["
                + common + "],\"events\":{\"econ_f\":{\"priority\":1,\"parameters\":[" + own + "]}}}")).isValid();
    }

    @Test
    public void configurationsMissingASectionOrRepeatingAColumnAreInvalid() throws Exception {
        // Two event columns with empty shortnames do not count as a repeat.
        assertTrue(valid(column("a", "a"), column("b", "b") + "," + column("c", "") + "," + column("d", "")));
        // Without adapters, common parameters and events, the configuration is invalid.
        assertFalse(new NxAnalyticsConfiguration(new JSONObject("{" + CLIENT + "}")).isValid());
        // A column name repeated in the common list, a name repeated within one event, and an
        // event column reusing a common column's shortname each make the configuration invalid.
        assertFalse(valid(column("a", "a") + "," + column("a", "x"), ""));
        assertFalse(valid(column("a", "a"), column("b", "b") + "," + column("b", "y")));
        assertFalse(valid(column("a", "a"), column("b", "a")));
    }

    @Test
    public void adapterEventsKeepTheirRestrictionsAndMayOmitOptionalParameters() throws Exception {
        // econ_f declares a required string limited to earn or spend and an optional integer with
        // a minimum of 0.
        NxAdapterConfiguration adapter = new NxAdapterConfiguration(new JSONObject("{\"adapter_identifier\":\"a\","
                + "\"enabled\":true,\"logging_level\":\"debug\",\"events_supported\":{\"econ_f\":{\"parameters\":["
                + "{\"parameter_name\":\"econ_type\",\"required\":true,\"data_type\":\"string\","
                + "\"restrictions\":{\"valid_values\":[\"earn\",\"spend\"]}},{\"parameter_name\":\"amount\","
                + "\"required\":false,\"data_type\":\"integer\",\"restrictions\":{\"range\":[0]}}]}}}"));
        Map<String, Object> params = new HashMap<>();
        params.put("econ_type", "earn");
        // The optional amount may be absent.
        assertTrue(adapter.validateEventData("econ_f", params));
        params.put("amount", -5);
        // -5 breaks amount's range. After that, steal breaks econ_type's valid_values, and finally
        // removing the required econ_type fails even with a legal amount.
        assertFalse(adapter.validateEventData("econ_f", params));
        params.put("amount", 5);
        params.put("econ_type", "steal");
        assertFalse(adapter.validateEventData("econ_f", params));
        params.remove("econ_type");
        assertFalse(adapter.validateEventData("econ_f", params));
    }
}
