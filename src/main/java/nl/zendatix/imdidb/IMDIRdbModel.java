/*
 * Maps IMDI element names and their dotted parent paths to relational table names, column names
 * and column types, and turns age and date texts into decimal years. IMDIQueryToSQL calls
 * toTableName, toColumnName and elementCanOccurMultipleTimes to name the tables and columns in
 * generated queries, and calls agePeriodToFloat and datePeriodToFloat for comparison values. Every
 * method is static and depends only on its arguments and the fixed element list.
 */
package nl.zendatix.imdidb;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IMDIRdbModel {
    protected static Logger logger = Logger.getLogger(IMDIRdbModel.class.getName());

    /**
     * Element names that get their own table as a query leaf, filled once in the static block.
     */
    private static List mselements = new ArrayList();

    static {
        mselements.add("Region");
        mselements.add("Key");
        mselements.add("Author");
        mselements.add("ContentType");
        mselements.add("Publisher");

    }

    /**
     * A listed element counts as repeatable only when its path does not contain Access.
     */
    static boolean elementCanOccurMultipleTimes(String path, String element) {
        boolean result = false;
        if (!path.contains("Access")) {
            result = mselements.contains(element);
        }
        return result;
    }

    /**
     * Strips any bracketed index and prefixes Catalogue when the path contains it and the element
     * does not. Language and Key are resolved by the first matching path substring, so branch
     * order decides ties. For example, Key under Catalogue gives CatalogueKeys, and Key under a
     * path with both MediaFile and Session gives MediaFileKeys. Other elements keep their name, so
     * Actor(1) becomes Actor. An unknown context prints an error and yields null.
     */
    public static String toTableName(String element, String path) {
        if (element.indexOf('(') != -1) {
            element = element.substring(0, element.indexOf('('));
        }
        String pfx = "";
        if (path.contains("Catalogue") && !element.contains("Catalogue")) {
            pfx += "Catalogue";
        }
        if (element.equals("Language")) {
            if (path.indexOf("Content") != -1) {
                return pfx + "ContentLanguage";
            } else if (path.indexOf("Participant") != -1) {
                return pfx + "ParticipantLanguage";
            } else if (path.indexOf("Actor") != -1) {
                return pfx + "ActorLanguage";
            } else if (path.indexOf("LexiconResource") != -1 &&
                       path.indexOf("MetaLanguage") != -1) {
                return pfx + "LexiconMetaLanguage";
            } else if (path.indexOf("DocumentLanguages") != -1) {
                return pfx + "DocumentLanguages";
            } else if (path.indexOf("SubjectLanguages") != -1) {
                return pfx + "SubjectLanguages";
            } else {
                System.err.println(
                        "IMDIelements.toTableName: ERROR wrong context for element Language " +
                        path);
                return null;
            }
        }
        else if (element.equals("Key")) {
            if (path.indexOf("MediaFile") != -1) {
                return pfx + "MediaFileKeys";
            } else if (path.indexOf("AnnotationUnit") != -1) {
                return pfx + "AnnotationUnitKeys";
            } else if (path.indexOf("WrittenResource") != -1) {
                return pfx + "WrittenResourceKeys";
            } else if (path.indexOf("LexiconResource") != -1) {
                return pfx + "LexiconResourceKeys";
            } else if (path.indexOf("Content") != -1) {
                return pfx + "ContentKeys";
            } else if (path.indexOf("Actor") != -1) {
                return pfx + "ActorKeys";
            } else if (path.indexOf("Source") != -1) {
                return pfx + "SourceKeys";
            } else if (path.indexOf("Participant") != -1) {
                return pfx + "ParticipantKeys";
            } else if (path.indexOf("Session") != -1) {
                return pfx + "SessionKeys";
            } else if (path.indexOf("Catalogue") != -1) {
                return pfx + "Keys";
            } else {
                System.err.println(
                        "IMDIelements.toTableName: ERROR wrong context for element Keys " +
                        path);
                return null;
            }
        }
        else
        {
            return pfx + element;
        }
    }

    /**
     * Adds a trailing underscore to Start, End and References, then wraps the name in context
     * prefixes. Each later prefix ends up outermost, so Name under Session.MDGroup.Project.Contact
     * becomes ContactName and then ProjectContactName. Project, Collector and Validation exclude
     * one another, as do Format and Quality. Neither is added when the element itself is Format or
     * Quality. Dots become underscores.
     */
    public static String toColumnName(String element, String path) {
        if (element.equalsIgnoreCase("Start")) {
            element = element + "_";
        }
        else if (element.equalsIgnoreCase("End")) {
            element = element + "_";
        }
        else if (element.equalsIgnoreCase("References")) {
            element = element + "_";
        }
        if (path.indexOf("CounterPosition") != -1) {
            element = "CounterPosition" + element;
        }
        if (path.indexOf("TimePosition") != -1) {
            element = "TimePosition" + element;
        }
        if (path.indexOf("Contact") != -1) {
            element = "Contact" + element;
        }
        if (path.indexOf("Project") != -1) {
            element = "Project" + element;
        }
        else if (path.indexOf("Collector") != -1) {
            element = "Collector" + element;
        }
        else if (path.indexOf("Validation") != -1) {
            element = "Validation" + element;
        }
        if (path.indexOf("Format") != -1 && !element.equalsIgnoreCase("Format")) {
            element = "Format" + element;
        }
      else if (path.indexOf("Quality") != -1 && !element.equalsIgnoreCase("Quality")) {
          element = "Quality" + element;
      }
      if (path.indexOf("Access") != -1) {
          element = "Access" + element;
      }

        element = element.replace('.','_');

        return element;
    }


    /**
     * Uses the same Age and Date suffix rule as getValueType in the query translator; names
     * starting with CGN are checked against a fixed list.
     */
    static String toColumnType(String column) {
        if (column.endsWith("Age")) {
            return "DECIMAL";
        } else if (column.endsWith("Date")) {
            return "DECIMAL";
        } else if (column.startsWith("CGN")) {
            return toCGNColumnType(column);
        } else {
            return "VARCHAR";
        }
    }

    /**
     * The listed CGN names are INTEGER; every other name is VARCHAR.
     */
    static String toCGNColumnType(String column) {
        if (column.equals("CGN.wordCount") ||
            column.equals("CGN.secCount") ||
            column.equals("CGN.byteCount") ||
            column.equals("CGN.tempoAv") ||
            column.equals("CGN.tempoAv") ||
            column.equals("CGN.birth.year")) {
            return "INTEGER";
        } else {
            return "VARCHAR";
        }
    }

    /**
     * A '/' marks a range whose result is the midpoint, and an unreadable end gives null. For
     * example, 3;6/4 gives 3.5 and 4.0, so the result is 3.75.
     */
    public static Float agePeriodToFloat(String value) throws
            NumberFormatException  {
        int isl = value.indexOf("/");
        Float a1;
        Float a2;
        if (isl == -1) {
            return ageToFloat(value);
        } else {
            a1 = ageToFloat(value.substring(0, isl));
            a2 = ageToFloat(value.substring(isl + 1));
            if (a1 == null || a2 == null) {return null;}
            return new Float((a1.floatValue() + a2.floatValue())/2);
        }
    }

    /**
     * Same range rule as agePeriodToFloat; a blank value gives null.
     */
    public static Float datePeriodToFloat(String value) throws
            NumberFormatException {
        int isl = value.indexOf("/");
        Float a1;
        Float a2;
        if (value == null || value.trim().equals("")) {
            return null;
        }
        if (isl == -1) {
            return dateToFloat(value);
        } else {
            a1 = dateToFloat(value.substring(0, isl));
            a2 = dateToFloat(value.substring(isl + 1));
            if (a1 == null || a2 == null) {return null;}
            return new Float((a1.floatValue() + a2.floatValue())/2);
        }
    }


    /**
     * Accepts Y, Y;M or Y;M.D and returns years + M/12 + D/365, so 2;6.10 gives about 2.527.
     * Unspecified or Unknown gives null, as does a dot without a semicolon. Non-numeric parts
     * throw NumberFormatException.
     */
    private static Float ageToFloat(String value) throws NumberFormatException {
        Float fv = null;
        float y = 0;
        int isc = value.indexOf(";");
        int ip = value.indexOf(".");
        int m;
        int d;

        if (isc == -1 && ip == -1) {
            if (value.equalsIgnoreCase("Unspecified") || value.equalsIgnoreCase("Unknown")) {
                return null;
            }
            else {
                fv = new Float(value);
            }
        }
        else if (isc != -1 && ip == -1) {
            y = Float.parseFloat(value.substring(0, isc));
            m = Integer.parseInt(value.substring(isc + 1));
            y += m / 12.0;
            fv = new Float(y);
        }
        else if (isc != -1 && ip != -1) {
            y = Float.parseFloat(value.substring(0, isc));
            m = Integer.parseInt(value.substring(isc + 1, ip));
            d = Integer.parseInt(value.substring(ip + 1));
            y += m / 12.0 + d / 365.0;
            fv = new Float(y);
        }
        return fv;
    }

    /**
     * Accepts a plain year, Y-M, or three dash-separated parts, and returns year + month/12 +
     * day/365. A month above 12 or a day above 32 throws. For three parts, the position of the
     * second dash picks the order: 2004-06-15 has it at 7 and is read year first, while 15-06-2004
     * has it at 5 and is read day first, and both give about 2004.541.
     */
    private static Float dateToFloat(String value) throws NumberFormatException {
        Float fv = null;
        float y = 0;
        int ifd = value.indexOf("-");
        int isd = value.indexOf("-", ifd + 1);
        int m;
        int d;

        if (ifd == -1 && isd == -1) {
            if (value.equalsIgnoreCase("Unspecified") || value.equalsIgnoreCase("Unknown")) {
                return null;
            }
            fv = new Float(value);
        }
        else if (ifd != -1 && isd == -1) {
            y = Float.parseFloat(value.substring(0, ifd));
            m = Integer.parseInt(value.substring(ifd + 1));
            if (m > 12) {throw new NumberFormatException("Illegal Date " + value);}
            y += m / 12.0;
            fv = new Float(y);
        }
        else if (ifd != -1 && isd != -1) {

            if (isd < 6) { // Assume the date representation is Dutch, because there is no 3 digit year yet.
                d = Integer.parseInt(value.substring(0, ifd));
                if (d > 32) {throw new NumberFormatException("Illegal Date " + value);}
                m = Integer.parseInt(value.substring(ifd + 1, isd));
                if (m > 12) {throw new NumberFormatException("Illegal Date " + value);}
                y = Integer.parseInt(value.substring(isd + 1));
                y += m / 12.0 + d / 365.0;
                fv = new Float(y);

            }
            else { // The date representation is ISO, because it is not Dutch.
                y = Float.parseFloat(value.substring(0, ifd));
                m = Integer.parseInt(value.substring(ifd + 1, isd));
                if (m > 12) {throw new NumberFormatException("Illegal Date " + value);}
                d = Integer.parseInt(value.substring(isd + 1));
                if (d > 32) {throw new NumberFormatException("Illegal Date " + value);}
                y += m / 12.0 + d / 365.0;
                fv = new Float(y);

            }
        }
        return fv;
    }
}
