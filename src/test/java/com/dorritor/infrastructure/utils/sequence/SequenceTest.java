/*
 * Checks that SequenceGenerator ids strictly increase and parse back into a timestamp, a node id
 * and a sequence in 0..63, and that node 65536 is rejected. It also checks that UniqueID ids are
 * distinct and end in the host id.
 */
package com.dorritor.infrastructure.utils.sequence;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SequenceTest {

    @Test
    void idsRiseAndParseBackToTheirNode() {
        SequenceGenerator generator = new SequenceGenerator(321);
        long last = generator.nextId();
        for (int i = 0; i < 500; i++) {
            long id = generator.nextId();
            assertTrue(id > last);
            last = id;
        }
        long[] parts = generator.parseId(last);
        assertEquals(321, parts[1]);
        assertTrue(parts[2] >= 0 && parts[2] <= 63);
        assertTrue(Math.abs(parts[0] - System.currentTimeMillis()) < 5000);
        // formatId ends with the node and the sequence, separated by ", ".
        assertTrue(generator.formatId(last).endsWith(", 321, " + parts[2]));
        assertThrows(IllegalArgumentException.class, () -> new SequenceGenerator(65536));
    }

    @Test
    void uniqueIdsAreDistinctAndCarryTheHostId() {
        UniqueID unique = new UniqueID();
        unique.setHostId("042");
        List<Long> ids = unique.getIdArray(50, false);
        assertEquals(50, new HashSet<>(ids).size());
        // Host id "042" appears as the last three decimal digits, 42.
        ids.forEach(id -> assertTrue(id % 1000 == 42));
        // Dividing by 1000 strips the host digits, and shifting right by 20 leaves epoch seconds
        // within two of now.
        long seconds = ids.get(0) / 1000 >> 20;
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) <= 2);

        long random = unique.getId();
        assertTrue(random % 1000 < 999);
        long sequenceId = UniqueID.getUniqueID();
        // The node field of a getUniqueID id must equal getNodeId().
        assertEquals(UniqueID.getNodeId(), new SequenceGenerator(0).parseId(sequenceId)[1]);
    }
}
