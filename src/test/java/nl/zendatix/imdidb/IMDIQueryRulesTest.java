/*
 * Checks the parsing rules behind IMDI queries without a database. IMDIRdbModel turns age and date
 * periods into fractional years. IMDIQueryToSQL splits query text into lines and turns them into
 * SQL with table aliases, LIKE patterns, quoting, numeric ranges, corpus path filters and paging.
 * The last test starts MakeIMDIQuery with no arguments in a child JVM and expects exit code 1 and
 * a one-line message on standard error.
 */
package nl.zendatix.imdidb;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

public class IMDIQueryRulesTest {

    @Test
    public void agePeriodsAndDatesBecomeYears() {
        // Ages are years;months: 34;6 is 34 + 6/12 = 34.5, and .10 adds 10/365 for days. 3;6/4
        // gives 3.75, and non-numeric text gives null.
        assertEquals(34.5f, IMDIRdbModel.agePeriodToFloat("34;6"), 1e-4);
        assertEquals(3.75f, IMDIRdbModel.agePeriodToFloat("3;6/4"), 1e-4);
        assertEquals(2f + 6f / 12 + 10f / 365, IMDIRdbModel.agePeriodToFloat("2;6.10"), 1e-4);
        assertNull(IMDIRdbModel.agePeriodToFloat("Unknown"));
        assertNull(IMDIRdbModel.agePeriodToFloat("Unspecified/4"));
        // Year-first and day-first dates give the same value, and 2004-06 gives 2004 + 6/12 =
        // 2004.5. A range 2000/2002 gives its midpoint, 2001, and blank gives null. A month or day
        // out of range, or a non-number, throws NumberFormatException.
        float iso = IMDIRdbModel.datePeriodToFloat("2004-06-15");
        assertEquals(iso, IMDIRdbModel.datePeriodToFloat("15-06-2004"), 1e-4);
        assertEquals(2004.5f, IMDIRdbModel.datePeriodToFloat("2004-06"), 1e-4);
        assertEquals(2001f, IMDIRdbModel.datePeriodToFloat("2000/2002"), 1e-4);
        assertNull(IMDIRdbModel.datePeriodToFloat(" "));
        for (String bad : new String[] { "2004-13", "2004-06-40", "abc" }) {
            try {
                IMDIRdbModel.datePeriodToFloat(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void queriesAreTokenisedAndTranslated() {
        // Splits on newlines and drops the empty piece after the trailing newline.
        assertArrayEquals(new String[] { "Session.Name=a", "Session.Title=b" },
                IMDIQueryToSQL.tokenizeQuery("Session.Name=a\nSession.Title=b\n"));
        IMDIQueryToSQL q = new IMDIQueryToSQL();
        // Numbered instances of one element get aliases IMDIMD_Actor and IMDIMD_Actor1 plus a
        // condition that they are different rows. Values are compared lowercased, * becomes % and
        // _ is escaped for LIKE, and a quote is doubled.
        String sql = q.IMDIqueryToSQL("Session.Actor(1).Name=A*_b\nSession.Actor(2).Role=it's");
        assertTrue(sql, sql.contains("FROM IMDIMD_Session, IMDIMD_Actor, IMDIMD_Actor IMDIMD_Actor1 WHERE"));
        assertTrue(sql, sql.contains("(IMDIMD_Actor1.Id2!=IMDIMD_Actor.Id2)"));
        assertTrue(sql, sql.contains("LOWER(IMDIMD_Actor.Name) LIKE 'a%\\_b'"));
        assertTrue(sql, sql.contains("LOWER(IMDIMD_Actor1.Role)='it''s'"));
        assertTrue(sql, sql.startsWith("SELECT NODEID, TREEPATH, CODE FROM (SELECT DISTINCT"));

        // A range becomes numeric comparisons after age conversion (3;6 becomes 3.5). A prefix set
        // adds a CORPUSSTRUCTURE join with vpath LIKE prefix%, and limit and offset are appended
        // last.
        sql = q.IMDIqueryToSQL(new String[] { "Session.Actor(1).Age={>\"3;6\" && <\"5\"}" }, 5, 10,
                Collections.singleton("MPI1#"));
        assertTrue(sql, sql.contains("IMDIMD_Actor.Age > 3.5 AND IMDIMD_Actor.Age < 5.0"));
        assertTrue(sql, sql.contains("CORPUSSTRUCTURE corp WHERE corp.nodeid = IMDIMD_Session.NODEID and (corp.vpath like 'MPI1#%') AND"));
        assertTrue(sql, sql.endsWith(" LIMIT 5 OFFSET 10"));

        // An empty value matches '' or NULL. Without *, the value is compared with =, so _ and %
        // stay literal; a lone * matches everything (WHERE TRUE).
        sql = q.IMDIqueryToSQL("Session.Title=");
        assertTrue(sql, sql.contains("(LOWER(IMDIMD_Session.Title)='' OR IMDIMD_Session.Title is NULL)"));
        assertTrue(q.IMDIqueryToSQL("Session.Name=a_b%").contains("LOWER(IMDIMD_Session.Name)='a_b%'"));
        assertTrue(q.IMDIqueryToSQL("Session.Name=*").contains("WHERE TRUE)"));
        // A line without =, a bare element and a malformed element path each raise
        // IllegalArgumentException.
        for (String bad : new String[] { "Session.Name", "Session", "Session x.Name=a" }) {
            try {
                q.IMDIqueryToSQL(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void makeIMDIQueryWithoutArgumentsPrintsUsage() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), MakeIMDIQuery.class.getName()).start();
        String err = IMDIDBImplTest.read(p.getErrorStream());
        assertEquals(1, p.waitFor());
        assertEquals("MakeIMDIQuery: No arguments", err.trim());
    }
}
