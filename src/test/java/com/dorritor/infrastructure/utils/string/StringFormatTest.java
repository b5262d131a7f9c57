/*
 * Checks StringFormat filling placeholders by position or by name, with default or custom markers.
 */
package com.dorritor.infrastructure.utils.string;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringFormatTest {

    @Test
    void indexFormatFillsByPosition() {
        // {1} receives the only argument "a", and {x}, which is not a number, is left as written.
        assertEquals("a is x", StringFormat.indexFormat("{", "}", "{1} is {x}", "a"));
        // A null argument prints as empty text.
        assertEquals("a and ", StringFormat.indexFormat("{", "}", "{0} and {1}", "a", null));
        // A backslash before the opening marker keeps that placeholder literal and is itself
        // removed; the next placeholder then gets "b".
        assertEquals("{0} stays, b", StringFormat.indexFormat("{", "}", "\\{0} stays, {1}", "b"));
    }

    @Test
    void namedFormatFillsByName() {
        Map<String, Object> names = new HashMap<>();
        names.put("name", "pen");
        names.put("price", 3);
        names.put("shop", null);
        // A null value and a missing key both become empty text.
        assertEquals("pen costs 3 at  in city", StringFormat.namedFormat("{name} costs {price} at {shop} in {city}", names));
        // An opening marker with no closing one is left as written.
        assertEquals("pen and [city", StringFormat.namedFormat("[", "]", "[name] and [city", names));
        // A null template gives an empty string.
        assertEquals("", StringFormat.namedFormat(null, names));
    }
}
