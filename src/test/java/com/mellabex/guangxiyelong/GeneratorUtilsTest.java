/*
 * Checks that GeneratorUtils.jsonParser keeps only entries whose EXLINKID is 101 or 102. The
 * answers it parses are hand-built FD0312 envelopes.
 */
package com.mellabex.guangxiyelong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellabex.guangxiyelong.utils.GeneratorUtils;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GeneratorUtilsTest {

    /**
     * Wraps the given entries in the answer envelope. COUNT stays at 3 whatever number of entries
     * is passed.
     */
    private static String answer(String entries) {
        return "[{\"result\":\"success\",\"api\":\"FD0312\",\"msg\":\"\",\"timestamp\":1,\"seqno\":\"1\","
                + "\"data\":{\"DATA\":[" + entries + "],\"COUNT\":3,\"CODE\":\"0\"}}]";
    }

    /**
     * exLinkId goes in unquoted, so callers pass either a quoted string such as "\"101\"" or the
     * bare JSON literal null.
     */
    private static String entry(String keyId, String exLinkId) {
        return "{\"KEYID\":\"" + keyId + "\",\"TITLE\":\"T" + keyId + "\",\"MODULE\":\"APP\",\"ISTOP\":\"Y\",\"EXLINKID\":"
                + exLinkId + ",\"COMPID\":\"E001\",\"OPTDATE\":\"2026-01-05\"}";
    }

    @Test
    public void jsonParserKeepsOnly101And102AndStopsAtAnIncompleteEntry() {
        GeneratorUtils utils = new GeneratorUtils();
        // Both entries are dropped, so the list is empty: 201 is not kept, and neither is a JSON
        // null EXLINKID.
        assertTrue(utils.jsonParser(answer(entry("1", "\"201\"") + "," + entry("2", "null"))).isEmpty());

        String incomplete = "{\"KEYID\":\"2\",\"TITLE\":\"T2\",\"EXLINKID\":\"102\"}";
        List<Map<String, String>> kept = utils.jsonParser(answer(entry("1", "\"101\"") + "," + incomplete + "," + entry("3", "\"102\"")));
        // Entry 3 has EXLINKID 102 but comes after the entry that lacks MODULE, COMPID and
        // OPTDATE, and it is not returned: only T1 survives.
        assertEquals(1, kept.size());
        assertEquals("T1", kept.get(0).get("TITLE"));
    }
}
