package com.lanlevel.nxsignal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The column rules validateEventData applies to every value.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnSpecTest {

    private static ColumnSpec spec(String type, String source, String restrictions) throws Exception {
        return new ColumnSpec(new JSONObject("{\"column_name\":\"c\",\"shortname\":\"c\",\"transport_type\":\""
                + type + "\",\"required\":true,\"value_source\":\"" + source + "\",\"restrictions\":" + restrictions + "}"));
    }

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
        check(spec("STRING", "SDK", "{\"length_min\":1,\"length\":8,\"pattern\":\"^[a-z0-9_]*$\",\"range\":[0]}"),
                new Object[] {"econ_f", "a", "12345678"},
                new Object[] {"", "123456789", "Econ_f", "econ-f", 5, null});
        check(spec("STRING", "DEVELOPER|SDK", "{\"length\":16,\"valid_values\":[\"currency\",\"code\"]}"),
                new Object[] {"code"}, new Object[] {"cash", "Code"});
    }

    @Test
    public void numberRangesWithExclusiveBoundsAndValidValues() throws Exception {
        check(spec("INTEGER", "DEVELOPER", "{\"range\":[0,10],\"range_min_exclusive\":true}"),
                new Object[] {1, 10, 5L, 7.9}, new Object[] {0, -1, 11, "5"});
        check(spec("INTEGER", "DEVELOPER", "{\"range\":[0,10],\"range_max_exclusive\":true}"),
                new Object[] {0, 9}, new Object[] {10});
        check(spec("SHORT", "SDK", "{\"range\":[-720,720]}"), new Object[] {-720, 720}, new Object[] {721, -721});
        check(spec("FLOAT", "SDK", "{\"range\":[0]}"), new Object[] {0.0, 1.7e9}, new Object[] {-0.5});
        check(spec("INTEGER", "DEVELOPER", "{\"valid_values\":[1,2],\"range\":[5]}"),
                new Object[] {1, 2}, new Object[] {3, 6, 2L});
    }

    @Test
    public void booleansAndUnsupportedOrBrokenColumns() throws Exception {
        check(spec("BOOLEAN", "SDK", "{}"), new Object[] {true, "FALSE", 1, "0"}, new Object[] {"yes", 2, null});

        ColumnSpec etl = spec("", "ETL", "{\"range\":[0]}");
        assertFalse(etl.isSupportedColumnSpec());
        assertTrue(etl.isValid());
        assertFalse(etl.validateValue("1.2.3.4"));
        assertFalse(spec("", "DIMENSION_TABLE", "{}").isSupportedColumnSpec());
        assertTrue(spec("STRING", "DEVELOPER|SDK", "{}").isSupportedColumnSpec());

        assertFalse(spec("DATE", "DEVELOPER", "{}").isValid());
        assertFalse(spec("INTEGER", "DEVELOPER", "{\"range\":[\"low\"]}").isValid());
        ColumnSpec noName = new ColumnSpec(new JSONObject("{\"transport_type\":\"STRING\"}"));
        assertEquals(1, noName.getErrors().size());
    }
}
