/*
 * Turns newline-separated search lines of the form path=value into a single SQL query string. Each
 * line becomes an IMDISearchQuery; the first element of its dotted path picks a main table with
 * the IMDIMD_ prefix. decodeQueryParts then sends each line through decodeIMDIqueryLine, which
 * collects the FROM entries, the equality and inequality joins on the numbered Id columns, and one
 * value condition per line. Numbered aliases are given when a table is reached again with a
 * different index. The public IMDIqueryToSQL assembles SELECT DISTINCT, FROM and WHERE from those
 * lists, wraps the result in an outer query ordered by TREEPATH, and appends LIMIT and OFFSET.
 * Table and column names pass checkIdentifier, and literal values pass escapeSql.
 */
package nl.zendatix.imdidb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IMDIQueryToSQL {
    /**
     * A logger for this class
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Prepended to every table name derived from a path element, so a path starting with Session
     * maps to IMDIMD_Session.
     */
    private static final String tablePFX = "IMDIMD_";

    /**
     * Value type codes returned by getValueType; decodeIMDIqueryLine also forces NUMERIC when the
     * value starts with '=', '<' or '>'.
     */
    private static int NUMERIC = 1;
    private static int STRING = 2;
    private static int DATE = 3;
    private static int AGE = 4;

    /**
     * Splits the text on newlines and builds the query with no limit (-1), no offset and no node
     * filter.
     */
    public String IMDIqueryToSQL(String query) {
        return IMDIqueryToSQL(tokenizeQuery(query), -1, 0, null);
    }

    /**
     * One parsed search line: the text before the first '=' is the dotted path and the text after
     * it is the value, with outer double quotes removed. For example Session.Title="abc" gives
     * path Session.Title, value abc and elements [Session, Title]. A line without '=' makes
     * substring throw, and the caller turns that into IllegalArgumentException.
     */
    private class IMDISearchQuery {
        private final String query;

        private String value;
        private String[] elements;
        private String path;

        IMDISearchQuery(String imdiAdvancedQuery) {
            query = imdiAdvancedQuery;
            int index = query.indexOf('=');
            path = query.substring(0, index);
            this.value = dedequote(query.substring(index + 1));
            elements = path.split("[.]");
        }

        public String getMainTable() {
            return checkIdentifier(tablePFX + elements[0]);
        }

        public String getValue() {
            return value;
        }

        public String[] getElements() {
            return elements;
        }

        @Override
        public String toString() {
            return query;
        }

        /**
         * Case-insensitive substring test; any line whose path contains ACTOR makes the whole
         * query also select IMDIMD_ACTOR.CODE.
         */
        public boolean hasActorTable() {
            return path.toUpperCase().contains("ACTOR");
        }
    }

    /**
     * Builds the complete SQL text. The first loop parses every line and puts each distinct main
     * table into the select list, in first-seen order. The first main table in fromList is later
     * the anchor for the corpus filter. limit and offset are only applied when positive.
     */
    public String IMDIqueryToSQL(String[] queries, int limit, int offset, Set nodeIdsToFilter) throws IllegalArgumentException {
        List fromList = new ArrayList();
        List valueList = new ArrayList();
        List joinList = new ArrayList();
        boolean actorQuery = false;

        String sqlline = "SELECT DISTINCT ";
        try {
            List searchQueries = new ArrayList();
            for (int i = 0; i < queries.length; i++) {
                logger.info("IMDIQueryToSQL: " + queries[i]);
                IMDISearchQuery q = new IMDISearchQuery(queries[i]);
                actorQuery = actorQuery || q.hasActorTable();
                String mainTable = q.getMainTable();
                if (!fromList.contains(mainTable)) {
                    fromList.add(mainTable);
                    if (fromList.size() > 1) {
                        sqlline += ", ";
                    }
                    sqlline += mainTable + ".NODEID";
                    sqlline += ", " + mainTable + ".TREEPATH";
                }
                searchQueries.add(q);
            }
            if (actorQuery) {
                sqlline += ", IMDIMD_ACTOR.CODE";
            }
            decodeQueryParts(fromList, valueList, joinList, searchQueries);
        } catch (Exception e) {
            logger.error("decodeIMDIqueryLine: Exception caught: " + e, e);
            throw new IllegalArgumentException("Invalid query");
        }

        String mainTable = "";
        sqlline += " FROM ";
        for (int i = 0; i < fromList.size(); i++) {
            if (i != 0) {
                sqlline += ", ";
            }

            sqlline += fromList.get(i);

            if (i == 0) {
                mainTable = (String) fromList.get(i);
            }
        }

        if (nodeIdsToFilter!=null && nodeIdsToFilter.size()>0) {
            sqlline += ", CORPUSSTRUCTURE corp";
        }

        sqlline += " WHERE ";

        // The node filter restricts results to corpus nodes whose vpath starts with one of the
        // given values. For the set {a, b}, this appends corp.nodeid = X.NODEID and (corp.vpath
        // like 'a%' OR corp.vpath like 'b%') AND, where X is the first main table.
        if (nodeIdsToFilter!=null && nodeIdsToFilter.size()>0) {
            sqlline += "corp.nodeid = " + mainTable + ".NODEID and (";
            Iterator<String> iter = nodeIdsToFilter.iterator();
            while (iter.hasNext()) {
                sqlline += "corp.vpath like '" + escapeSql(iter.next()) + "%'";
                if (iter.hasNext()) {
                    sqlline += " OR ";
                }
            }

            sqlline += ") AND ";
        }

        // Every join and value condition is followed by " AND ", and the last separator is cut off
        // just below.
        for (int i = 0; i < joinList.size(); i++) {
            sqlline += joinList.get(i) + " AND ";
        }

        for (int i = 0; i < valueList.size(); i++) {
            sqlline += valueList.get(i) + " AND ";
        }
        if (sqlline.endsWith(" AND ")) {
            sqlline = sqlline.substring(0, sqlline.length() - 5);
        }

        // Join conditions use level-numbered Id columns, and level 1 is the node id itself, so
        // every Id1 reference is renamed to the NODEID column of the main tables. The pattern is a
        // regular expression.
        sqlline = sqlline.replaceAll(".Id1", ".NODEID");
        if (actorQuery) {
            // The DISTINCT query becomes a subquery so the outer query can order the rows by
            // TREEPATH.
            sqlline = "SELECT NODEID, TREEPATH, CODE FROM (" + sqlline + ") AS tmp ORDER BY TREEPATH";
        } else {
            sqlline = "SELECT NODEID, TREEPATH FROM (" + sqlline + ") AS tmp ORDER BY TREEPATH";
        }

        if (limit > 0) {
            sqlline += " LIMIT " + limit;
        }
        if (offset > 0) {
            sqlline += " OFFSET " + offset;
        }
        logger.info(sqlline);
        return sqlline;
    }

    /**
     * Fills the three lists from the parsed lines. tables holds one entry per nested table level
     * and ids holds the matching bracket index or -1. idtables records the alias used at each
     * depth, starting with the main table, so the table at depth i joins on Id1 to Id(i+1) against
     * the aliases above it. usedTableMap maps table name plus id to its alias, so the same indexed
     * element on several lines shares one alias. oldTables lists every name and alias already in
     * FROM.
     */
    private void decodeQueryParts(List fromList, List valueList, List joinList, List searchQueries) {
        Map usedTableMap = new HashMap();
        List oldTables = new ArrayList();
        Iterator iter = searchQueries.iterator();
        while (iter.hasNext()) {
            IMDISearchQuery q = (IMDISearchQuery) iter.next();
            List tables = new ArrayList();
            List ids = new ArrayList();
            String value = decodeIMDIqueryLine(q, tables, ids);
            List idtables = new ArrayList();
            idtables.add(q.getMainTable());
            for (int i = 0; i < tables.size(); i++) {
                String ctable = (String) tables.get(i);
                String id = (String) ids.get(i);
                List neqtables = new ArrayList();

                // The table is already in FROM, so either an alias exists for this index or a
                // fresh one is needed. A fresh alias is the first unused of ctable1, ctable2 and
                // so on, and neqtables gathers the earlier ones. For example, if IMDIMD_Actor and
                // IMDIMD_Actor1 are both used, neqtables becomes [IMDIMD_Actor, IMDIMD_Actor1] and
                // the new alias is IMDIMD_Actor2.
                if (oldTables.contains(ctable)) {
                    if (usedTableMap.get(ctable + id) == null) {
                        neqtables.add(ctable);
                        String nctable = ctable + "1";
                        int k = 2;
                        while (oldTables.contains(nctable)) {
                            neqtables.add(nctable);
                            nctable = ctable +
                                      Integer.toString(k);
                            k++;
                        }
                        fromList.add(ctable + " " + nctable);
                        // Only the last table of a path carries the value condition, so only there
                        // are its column references renamed to the alias.
                        if (i == tables.size() - 1) {
                            value = replace(value, ctable, nctable);
                        }
                        // n is this row's own Id level. For each earlier alias, the new alias must
                        // differ in Id n or in some ancestor level down to 2, so the two aliases
                        // can never bind the same row. At i = 0 this gives (A1.Id2!=A.Id2).
                        int j = i + 1;
                        int n = i + 2;
                        for (k = 0; k < neqtables.size(); k++) {
                            String js = "(";
                            js += nctable + ".Id" + n + "!=" +
                                    neqtables.get(k) + ".Id" + n;
                            for (int l = n - 1; l >= 2; l--) {
                                js += " OR " + nctable + ".Id" + l +
                                        "!=" + neqtables.get(k) +
                                        ".Id" + l;
                            }
                            js += ")";
                            joinList.add(js);
                        }

                        // Joins the alias to every shallower level. At i = 1 this gives alias.Id2
                        // = idtables[1].Id2 and alias.Id1 = idtables[0].Id1.
                        for (; j > 0; j--) {
                            String js = nctable + ".Id" + j + "=" +
                                    idtables.get(j - 1) + ".Id" +
                                    j;
                            joinList.add(js);
                        }
                        idtables.add(nctable);
                        usedTableMap.put(ctable + id, nctable);
                        oldTables.add(nctable);

                    } else {
                        // Same table and same index as an earlier line: the existing alias is
                        // reused and no joins are added.
                        String nctable = (String) usedTableMap.get(ctable + id);
                        idtables.add(nctable);
                        if (i == tables.size() - 1) {
                            value = replace(value, ctable, nctable);
                        }
                    }
                } else {
                    // First occurrence of the table: it enters FROM under its own name, with the
                    // same ancestor joins as an alias would get.
                    fromList.add(ctable);
                    for (int j = i + 1; j > 0; j--) {
                        String js = ctable + ".Id" + j + "=" +
                                idtables.get(j - 1) + ".Id" + j;
                        joinList.add(js);
                    }
                    oldTables.add(ctable);
                    usedTableMap.put(ctable + id, ctable);
                    idtables.add(ctable);
                }

            }
            valueList.add(value);
        }

    }

    /**
     * returns the query split into search query parts.
     * @param query String
     * @return String[]
     */
    public static String[] tokenizeQuery(String query) {

        List lines = new ArrayList();

        StringTokenizer st = new StringTokenizer(query, "\n");
        while (st.hasMoreTokens()) {
            lines.add(st.nextToken());
        }

        return (String[]) lines.toArray(new String[0]);
    }

    /**
     * Replaces every occurrence from left to right. The search resumes after the inserted text, so
     * a newName that contains name cannot loop. For example, replace("a_b", "_", "\\_") gives
     * a\_b.
     */
    private static String replace(String s, String name, String newName) {
        String r = s;
        int start;
        start = r.indexOf(name);
        while (start > -1) {
            r = r.substring(0, start) + newName + r.substring(start + name.length());
            start = r.indexOf(name, start + newName.length());
        }
        return r;
    }

    /**
     * Walks the path elements after the first. An element with '(' or named Anonyms becomes a
     * table entry, with the single character after '(' as its id, or -1. Middle plain elements
     * only lengthen path, and the last element yields the WHERE condition, which is returned at
     * once.
     */
    private String decodeIMDIqueryLine(IMDISearchQuery query, List tables, List ids) throws IllegalArgumentException {
        String result = null;
        String columnName = "";
        String keyname = "";

        String value = query.getValue();
        String[] elements = query.getElements();

        String element = elements[ 0];
        String currentTable = tablePFX + element;
        String path = element;

        for (int i = 1; i < elements.length; i++) {
            element = elements[i];
            if (element.indexOf('(') != -1 || element.equalsIgnoreCase("Anonyms")) {
                int brid = element.indexOf('(');
                String cleanToken;
                String id;
                if (brid != -1) {
                    cleanToken = element.substring(0, brid);
                    id = element.substring(brid + 1, brid + 2);
                } else {
                    cleanToken = element;
                    id = "-1";
                }
                // The raw element, bracket included, goes to toTableName, which strips the bracket
                // itself; path is extended only afterwards, so the lookup sees the parent context.
                currentTable = checkIdentifier(tablePFX +
                               IMDIRdbModel.toTableName(element, path));
                path += "." + cleanToken;
                tables.add(currentTable);
                ids.add(id);

            } else if (i == elements.length - 1) {
                if (element.equals("Key")) {
                    // The key name is taken from index 2 up to two characters before the first
                    // comma, and the value from two past the comma up to the last two characters.
                    // For {"Genre","x"}, the comma is at 8, so the key is Genre (2..7) and the
                    // value is x (10..11).
                    keyname = value.substring(2, value.indexOf(',') - 1).trim();
                    value = value.substring(value.indexOf(',') + 2,
                                                       value.length() - 2).trim();
                    currentTable = checkIdentifier(tablePFX +
                                   IMDIRdbModel.toTableName(element, path));
                    tables.add(currentTable);
                    // A key or repeatable leaf table inherits the id of the last indexed element,
                    // or -1 if there is none.
                    addId(ids);
                } else if (IMDIRdbModel.elementCanOccurMultipleTimes(path,
                        element)) {
                    currentTable = checkIdentifier(tablePFX +
                                   IMDIRdbModel.toTableName(element, path));
                    tables.add(currentTable);
                    addId(ids);
                    columnName = checkIdentifier(IMDIRdbModel.toColumnName(element, path));

                } else {
                    columnName = checkIdentifier(IMDIRdbModel.toColumnName(element, path));

                }
                int valueType = getValueType(element);
                // A leading comparison operator sends any element down the comparison branch,
                // whatever its name suffix.
                if (value.length() > 0 && (value.charAt(0) == '=' ||
                    value.charAt(0) == '<' || value.charAt(0) == '>')) {
                    valueType = NUMERIC;
                }
                if (valueType == STRING) {
                    // Key tables match both the Name and Value columns, each with wildcard
                    // support.
                    if (currentTable.endsWith("Keys")) {
                        result = toGlobbedQuery(currentTable + ".Name", keyname) +
                                " AND " + toGlobbedQuery(currentTable + ".Value", value);
                    }
                    else {
                        result = toGlobbedQuery(currentTable + "." + columnName, value);
                        // An empty value also matches rows where the column is NULL; the pair is
                        // bracketed so that it stays one condition of the AND chain.
                        if ("".equals(value)) {
                            result = "(" + result + " OR " + currentTable + "." + columnName + " is NULL)";
                        }
                    }
                } else if ((valueType == NUMERIC) || (valueType == AGE) || (valueType == DATE)) {

                    // Braces are stripped and up to two comparisons, split at "&&", are joined
                    // with AND. For an Age element, {>"3;6" && <"5"} gives col > 3.5 AND col <
                    // 5.0.
                    String wstr = currentTable + "." + columnName;
                    value = debrace(value);

                    int iamp = value.indexOf("&&");

                    if (iamp == -1) {
                        iamp = value.length();
                    }
                    if (value.charAt(0) == '=') {
                        wstr += " = " + quotedNumberToString(value.substring(1,
                                iamp), valueType);
                    } else if (value.charAt(0) == '<') {
                        wstr += " < " + quotedNumberToString(value.substring(1,
                                iamp), valueType);
                    } else if (value.charAt(0) == '>') {
                        wstr += " > " + quotedNumberToString(value.substring(1,
                                iamp), valueType);
                    }

                    if (iamp != value.length()) {
                        wstr += " AND " + currentTable + "." + columnName;
                        value = value.substring(iamp + 2).trim();
                        if (value.charAt(0) == '=') {
                            wstr += " = " + quotedNumberToString(value.substring(1),
                                    valueType);
                        } else if (value.charAt(0) == '<') {
                            wstr += " < " + quotedNumberToString(value.substring(1),
                                    valueType);
                        } else if (value.charAt(0) == '>') {
                            wstr += " > " + quotedNumberToString(value.
                                    substring(1), valueType);
                        }
                    }
                    result = wstr;
                }
                return result;
            } else {
                path += "." + element;
            }
        }

        if (result == null) {
            // Reached when no last element produced a condition, such as a one-element path or one
            // ending in a bracketed element; the exception is wrapped by the caller.
            throw new NullPointerException("Query cannot be decoded query =" +
                                           query);
        } else {
            return null;
        }
    }

    private void addId(List ids) {
        // Repeats the previous id so a leaf table shares its parent's index, or uses -1 when no
        // indexed element came before.
        if (!ids.isEmpty()) {
            ids.add(ids.get(ids.size() - 1));
        } else {
            ids.add("-1");
        }
    }

    /**
     * Strips quotes and converts an age or date text to decimal years as text; a NUMERIC text
     * must be a plain number, which is written out again as one.
     */
    private static String quotedNumberToString(String s, int type) {
        String v = dedequote(s);

        if (type == NUMERIC) {
            return new java.math.BigDecimal(v).toPlainString();
        }

        if (type == AGE) {
            return IMDIRdbModel.agePeriodToFloat(v).toString();
        }
        if (type == DATE) {
            return IMDIRdbModel.datePeriodToFloat(v).toString();
        }
      throw new IllegalArgumentException("Unknown quoted number type");
    }

    private static String dedequote(String s) {
        s = s.trim();
        // Removes matching outer quote pairs repeatedly, trimming each time, so " "a" " becomes a.
        while (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    private static String debrace(String s) {
        s = s.trim();
        // Same as dedequote but for curly braces.
        while (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }


    /**
     * Name suffix decides the type; Age and Date are checked before the exact-name test.
     */
    private static int getValueType(String element) {
        if (element.endsWith("Age")) {
            return AGE;
        } else if (element.endsWith("Date")) {
            return DATE;
        } else if (element.equals("???")) {
            return NUMERIC;
        }
        else {
            return STRING;
        }
    }

    /**
     * Builds a case-insensitive match. For a pattern, literal _ and % are escaped before * and ?
     * are turned into % and _, so only the user's wildcards act as patterns. For example, Ab*
     * becomes LOWER(col) LIKE 'ab%', a lone * becomes TRUE, and a value with no wildcards becomes
     * an equality, without pattern escapes.
     */
    private static String toGlobbedQuery(String column, String value) {
        value = value.toLowerCase();
        value = escapeSql(value);
        if (value.indexOf('*') == -1 && value.indexOf('?') == -1) {
            return "LOWER(" + column + ")='" + value + "'";
        } else {
            if (value.indexOf('_')!=-1) value = replace(value, "_", "\\_");
            if (value.indexOf('%')!=-1) value = replace(value, "%", "\\%");
            value = replace(value, "*", "%");
            value = replace(value, "?", "_");
            if ("%".equals(value)) {
                return "TRUE";
            } else {
                return "LOWER(" + column + ")" + " LIKE '" + value + "'";
            }
        }
    }

    /**
     * Escape single quote and backslash in string.
     *
     * @param value the string to check.
     * @return the string with escaped characters.
     */
    private static String escapeSql(String value) {
        // Quotes are doubled first and backslashes doubled next; the backslashes toGlobbedQuery
        // adds afterwards are therefore left single.
        String result = value.replace("'","''");
        return result.replace("\\","\\\\");
    }

    /**
     * Checks that a table or column name consists of word characters only.
     *
     * @param name the name to check.
     * @return the name.
     */
    private static String checkIdentifier(String name) {
        // \w+ allows only letters, digits and underscore, so a dotted or spaced name is rejected
        // before it reaches the SQL text.
        if (name == null || !name.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid identifier: " + name);
        }
        return name;
    }
}
