/*
 * Command-line tool: reads a database name and options, converts an IMDI query to SQL with
 * IMDIQueryToSQL, runs it over a DBConnection and prints each result row on one line. Errors from
 * conversion and from the query are caught, printed as stack traces and end the tool with status 1.
 */
package nl.zendatix.imdidb;

import java.sql.ResultSet;
import java.sql.Statement;

import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.DBConnection;

/**
 * Command-line tool that converts an IMDI query to SQL and prints the results.
 */
public class MakeIMDIQuery {
    public static void main(String args[]) {
	// Requires the database name plus at least one more argument.
	if (args.length < 2) {
	    System.err.println("MakeIMDIQuery: No arguments");
	    System.exit(1);
	}

	String user=null;
	String passwd=null;
        String query=null;

	String dbname = args[0];

	// Options match by prefix and each takes the next argument as its value, which the extra ai++
	// skips; any other argument is ignored, and so is an option with no value after it.
	for (int ai = 1; ai + 1 < args.length; ai++) {
	    if (args[ai].startsWith("-user")) {
		user = args[ai + 1];
		ai++;
	    } else if (args[ai].startsWith("-passwd")) {
		passwd = args[ai + 1];
		ai++;
            } else if (args[ai].startsWith("-q")) {
		query = args[ai + 1];
		ai++;
            }

	}
	// Echoes the settings, leaving out the password.
	System.out.println("MakeIMDIQuery: dbname="+dbname+" ,user="+user+" ,q="+query);

	// now build Query-object and get results
        IMDIQueryToSQL q2sql = new IMDIQueryToSQL();
        // convert to SQL
        String sql = null;
        try
        {
            // A conversion failure is printed and ends the tool; no query is run.
            sql = q2sql.IMDIqueryToSQL(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println("MakeIMDIQuery: SQL statement="+sql);

        // query database
        try {
           DBConnection db = new DBConnection(dbname,user,
                      passwd,
                      "ArchiveCrawler:main()");

           System.out.println("MakeIMDIQuery: created connection to: "+dbname);
           if (null == db) {
              System.err.println("MakeIMDIQuery: Error creating DBConnection");
           }
           Statement statement = db.getConnection().createStatement();
           ResultSet rs = statement.executeQuery(sql);
           int columns = rs.getMetaData().getColumnCount();
           // Column 1 is read as an Integer and printed through NodeIdUtils.TONODEID; the inner
           // loop then prints columns 2 to the last, e.g. with 3 columns i runs 1 and 2, printing
           // columns 2 and 3.
           while (rs.next())
           {
               // print nodeid
               System.out.print(NodeIdUtils.TONODEID(((Integer)rs.getObject(1)).intValue())+" ");

               // print columns
               for ( int i=1 ; i < columns ; i++ )
               {
                   System.out.print( rs.getObject(i+1) + " " );
               }
               System.out.println("");
           }
         }
         catch (Exception e)
         {
             e.printStackTrace();
             System.exit(1);
         }

        System.exit(0);
    }
}
