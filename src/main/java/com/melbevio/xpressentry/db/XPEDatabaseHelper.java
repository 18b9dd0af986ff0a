/*
 * Manages one encrypted SQLite database through SQLCipher: it opens the file with a key, builds
 * the tables and indexes when the file is first created, and migrates older files up to
 * DATABASE_VERSION. Table definitions come from a CreateTableHT hashtable keyed by table name.
 * CreateTableIfNecessary compares each definition with the text SQLite has stored for that table
 * and creates the table only when it is absent or when the two texts match after normalizing.
 * onUpgrade calls the numbered upgradeVersionN steps in ascending order. Many of those steps read
 * a table's column names and add only the columns that are missing, so running them again changes
 * nothing. UpdateOrCreateTable rebuilds a table under a new definition while keeping its rows, and
 * onOpen and close share a counter so the file is closed only when the count drops to zero.
 */
package com.melbevio.xpressentry.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends the SQLCipher open helper, so each getWritableDatabase call needs the key that encrypts
 * the file. getInstance hands out one shared instance, but the public constructor can still build
 * more, and each extra instance keeps its own connection counter.
 */
public class XPEDatabaseHelper extends SQLiteOpenHelper
{
    public static String TAG="XPEDatabaseHelper";
	/**
	 * Set once, inside synchronized getInstance. Every later call returns this same object
	 * whatever context or key it passes.
	 */
	private static XPEDatabaseHelper mInstance = null;
	/**
	 * Built lazily by onCreate and by the upgrade steps that need table definitions, then reused
	 * for the life of the helper. upgradeVersion44 is the exception and always builds a new one.
	 */
	private CreateTableHT createDB;
	
	/**
	 * Passed to getWritableDatabase by the public methods that open the database themselves. The
	 * upgrade steps instead use the SQLiteDatabase that the helper passes in.
	 */
	private final String secretDatabaseKey;

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files. A new step must
	 * get a matching if block in onUpgrade, or it never runs. Brand-new files skip onUpgrade and
	 * get only what onCreate builds.
	 */
	private static final int DATABASE_VERSION = 81;

    /**
     * Counts opens minus closes across threads. onOpen adds one, and close removes one and closes
     * the real database only when the result is exactly zero.
     */
    private AtomicInteger mOpenConnections = new AtomicInteger();

	/**
	 * Synchronized, so two threads racing on the first call still create only one helper. The key
	 * from the first call is the one the helper keeps, and later keys are ignored.
	 */
	public static synchronized XPEDatabaseHelper getInstance( Context context,String secretDatabaseKey )
	{
		if (mInstance == null)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
			// The file name comes from the default SharedPreferences entry dbName and falls back
			// to xpe.db. The application context is stored rather than the caller's, because the
			// instance lives for the whole process.
			mInstance = new XPEDatabaseHelper( context.getApplicationContext(), preferences.getString( "dbName", "xpe.db" ), secretDatabaseKey );
		}
		return mInstance;
	}

	/**
	 * The context is kept for the upgrade steps that read or write SharedPreferences (38, 60 and
	 * 61) and for the deprecated-key lookup in step 60.
	 */
	public XPEDatabaseHelper( Context context, String sDatabaseName, String secretDatabaseKey )
	{
		super( context, sDatabaseName, null, DATABASE_VERSION); // last value is version
		this.context = context;
		this.secretDatabaseKey = secretDatabaseKey;
	}

    private SQLiteDatabase db;
    /**
     * Application context when built through getInstance. It is used only for preference access
     * and the deprecated key helper.
     */
    private Context context;
    /**
     * The base class calls this each time it actually opens the file. Calling super first keeps
     * the library's own open handling before the counter is bumped.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);

        mOpenConnections.incrementAndGet();

        Log.i("Info", "database connection opened" + mOpenConnections);
    }

    /**
     * Callers that share the helper call close when done. Only the call that brings the counter to
     * zero runs super.close, so one caller cannot close the database while another still uses it.
     */
    @Override
    public synchronized void close()
    {
        // decrementAndGet both lowers the counter and returns the new value in one atomic step, so
        // two concurrent closers cannot both see zero.
        if( mOpenConnections.decrementAndGet() == 0 )
        {
            super.close();

            Log.i("Info", "database connection closed " + mOpenConnections);
        }
    }

    /**
     * Runs only for a file that has no tables yet. It creates every table named in CreateTableHT,
     * then the two index lists. Any exception is written to the crash file and swallowed, so the
     * helper still reports the file as created.
     */
    @Override
	public void onCreate( SQLiteDatabase sqliteDatabase )
	{
		try
		{
			Log.i("Info", "onCreate database");

			// The definitions object may already exist if an earlier call built it. Reusing it
			// avoids building the hashtable twice.
			if ( createDB == null)
                createDB = new CreateTableHT();

			String skey;
			// Hashtable key enumeration has no fixed order, so table creation must not rely on one
			// table existing before another.
			for (Enumeration<String> e = createDB.htCreate.keys(); e.hasMoreElements(); )
			{
				skey = e.nextElement();

				// On a new file GetTableSchema returns an empty string, so CreateTableIfNecessary
				// takes its create branch and returns true. Because that method catches its own
				// exceptions, one bad definition does not stop the loop.
				if ( !CreateTableIfNecessary(skey, "", createDB.htCreate, sqliteDatabase) ) {
                    Log.d("info", "not created " + skey);
                }
				else {
                    Log.i("Info", "created " + skey);
                }

				@SuppressWarnings("unused")
                String sSQL = createDB.htCreate.get(skey).toString();
			}

			// Indexes are created only after all tables exist, because CREATE INDEX fails on a
			// missing table. An exception here skips every index after it, and the users and
			// badges list as well.
			for ( String index : GetCreateHandheldIndexes() )
                sqliteDatabase.execSQL(index );

			// The same users and badges indexes are added to upgraded files by upgradeVersion64,
			// so new and migrated files end with matching index sets.
			for (String index : GetCreateUsersBadgesIndexes() )
                sqliteDatabase.execSQL(index );

			Log.i("Info", "Database created");
		}

		catch ( Exception ex )
		{
            // The stack trace goes to the crash file and the logcat line only carries the message
            // text.
            CrashReport.writeToFile( CrashReport.getStackTrace(ex) );
            Log.d("Info", ex.toString());
		}
	}

    /**
     * Returns a new list on each call. Every statement uses IF NOT EXISTS, so running the list
     * again, as upgradeVersion63 and 64 do, skips indexes that already exist. The unique index on
     * users_last_zone also rejects a second row with the same user_id and zone_id pair.
     */
    public ArrayList<String> GetCreateHandheldIndexes()
    {
        ArrayList<String> indexes = new ArrayList<String>();

        // The composite lookup index serves queries on both columns or on group_id alone. The
        // separate user_id index covers lookups by user alone, which the composite order cannot
        // use.
        indexes.add( "CREATE INDEX IF NOT EXISTS groups_users_lookup ON groups_users(group_id, user_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS groups_users_user_id ON groups_users(user_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS groups_zones_lookup ON groups_zones(group_id, zone_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS groups_zones_group_id ON groups_zones(group_id)" );

        indexes.add( "CREATE INDEX IF NOT EXISTS users_zones_lookup ON users_zones(user_id, zone_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS users_zones_user_id ON users_zones(user_id)" );

        //Muster Activity
        indexes.add( "CREATE INDEX IF NOT EXISTS muster_activities_badge_no_only ON muster_activities(badge_no)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS muster_activities_user_id_only ON muster_activities(user_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS muster_activities_user_id ON muster_activities(user_id,id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS muster_activities_badge_no ON muster_activities(badge_no,id)" );

        //Users Last Zone
        indexes.add( "CREATE UNIQUE INDEX IF NOT EXISTS users_last_zone_index ON users_last_zone(user_id,zone_id)" );

        indexes.add( "CREATE INDEX IF NOT EXISTS timezone_intervals_timezone_id ON timezone_intervals(timezone_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS timezones_users_both ON timezones_users(user_id, timezone_id)" );

        //Reader groups
        indexes.add( "CREATE INDEX IF NOT EXISTS groups_readers_both ON groups_readers(group_id,reader_id)" );

        indexes.add( "CREATE INDEX IF NOT EXISTS users_udfs_both ON users_udfs(user_id,udf_id)" );
        // Indexes the stored value itself, so lookups by value do not scan the whole users_udfs
        // table.
        indexes.add( "CREATE INDEX IF NOT EXISTS users_udfs_value ON users_udfs(value)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS udfs_name ON udfs(name)" );

        //For Face Templates
        indexes.add( "CREATE INDEX IF NOT EXISTS face_templates_user_id ON face_templates(user_id, id)" );

        return indexes;
    }

    /**
     * Kept apart from the handheld list so that upgradeVersion64 can add these to existing files
     * on their own.
     */
    public ArrayList<String> GetCreateUsersBadgesIndexes()
    {
        ArrayList<String> indexes = new ArrayList<String>();

        indexes.add( "CREATE INDEX IF NOT EXISTS users_name ON users(first_name,last_name)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS users_company_id ON users(company_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS users_created_locally ON users(created_locally)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS badges_user_id ON badges(user_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS badges_badge_no ON badges(badge_no,user_id)" );
        indexes.add( "CREATE INDEX IF NOT EXISTS badges_badge_no_only ON badges(badge_no)" );

        return indexes;
    }

	/**
	 * Opens or reuses the shared database with the stored key. The first element of the result
	 * always holds the cursor's column names, here just sql. Each later element is one stored
	 * CREATE statement for sTable. A table that does not exist gives a list holding only that
	 * header row.
	 */
	public ArrayList<String[]> GetDBTableSchema( String sTable )
	{
		// Getting the writable database can trigger onCreate or onUpgrade if this is the first
		// open in the process.
		SQLiteDatabase database = getWritableDatabase( secretDatabaseKey );
		// sqlite_temp_master is included so that temporary tables and their indexes are reported
		// too. Internal sqlite_ objects and rows with no SQL text, such as automatic indexes, are
		// filtered out.
		final String sSQLSchema = "SELECT sql FROM (SELECT * FROM sqlite_master UNION ALL SELECT * FROM sqlite_temp_master) "
				+ "WHERE tbl_name = ? AND type!='meta' AND sql NOT NULL " + "AND name NOT LIKE 'sqlite_%' ";

		// The table name is bound as a parameter, so quotes in it cannot change the query.
		Cursor c = database.rawQuery( sSQLSchema, new String[]{ String.valueOf( sTable ) } );
        ArrayList<String[]> thRow = new ArrayList<String[]>();

		// Column names are available from the cursor even when it has no rows, so the header row
		// is always added.
		thRow.add( c.getColumnNames() );

		String[] line;
		int iColumnCount;

		// moveToFirst returns false on an empty result, which skips the loop and leaves only the
		// header.
		if ( c.moveToFirst() )
			while ( !c.isAfterLast() )
			{
				// The column count is the same on every row. It is read inside the loop only so
				// that each array is sized to the cursor.
				iColumnCount = c.getColumnCount();
				line = new String[iColumnCount];

				for ( int i = 0; i < iColumnCount; i++ )
					line[i] = c.getString( i );

				thRow.add( line );
				c.moveToNext();
			}

        // Only the cursor is closed here; the shared database stays open for other callers of
        // this helper.
        c.close();

		return thRow;
	}
	
	/**
	 * Uses the caller's open database instead of opening one, because it runs from onCreate and
	 * the upgrade steps while the helper is still opening. It returns the last non-null sql value
	 * that GetFieldDataBySQL sees, or an empty string when nothing matches.
	 */
	public String GetTableSchema( String sTable, SQLiteDatabase sqliteDatabase )
	{
		String sFields = "";
		// Quotes are doubled so the table name stays a single SQL string literal
		final String sSQLSchema = "SELECT sql FROM (SELECT * FROM sqlite_master UNION ALL  SELECT * FROM sqlite_temp_master) " 
				+ "WHERE tbl_name = '" + String.valueOf( sTable ).replace( "'", "''" ) + "' AND type!='meta' AND sql NOT NULL " 
				+ "AND name NOT LIKE 'sqlite_%' ORDER BY substr(type,2,1), name ";

		// substr(type,2,1) sorts by the second letter of the type: a for table, i for view, n for
		// index, r for trigger. The result therefore comes from the last matching row in that
		// order, not necessarily from the table's own entry.
		sFields = GetFieldDataBySQL( sSQLSchema, "sql", sqliteDatabase );
		return sFields;
	}
	
	/**
	 * Walks every row of sSelect and keeps the value of column sField from the last row where it
	 * is not null. For example, rows with the values A, null and B give B. No rows, or only nulls,
	 * give an empty string.
	 */
	public final String GetFieldDataBySQL( String sSelect, String sField, SQLiteDatabase sqliteDatabase )
	{
		String identifier = "";
		Cursor c = sqliteDatabase.rawQuery( sSelect, null );
		if ( c.moveToFirst() )
			while ( !c.isAfterLast() )
			{
				// getColumnIndex returns -1 for an unknown column name. The caller must pass a
				// column that the select actually returns.
				if (  c.getString( c.getColumnIndex( sField ) ) != null )
					identifier = c.getString( c.getColumnIndex( sField ) );
				c.moveToNext();
			}
		c.close();

		// The cursor is closed before returning, but the database is left open because it belongs
		// to the caller.
		return identifier;
	}

	//Create a table if it not exists
	public final boolean CreateTableIfNecessary( String sTableName, String sTableSchema, Hashtable ht, SQLiteDatabase database)
	{
		// Holds the definition text from the hashtable. The unused sTableSchema parameter plays no
		// part in the decision.
		String sSQL = "";

		try
		{
			// A name with no entry in ht makes get return null, so toString throws. The catch
			// below turns that into a false result.
			sSQL = ht.get( sTableName ).toString();
			// This is what SQLite already holds for the name, or an empty string when nothing is
			// stored. The rest of the method compares it against what this code would create.
			String sTableSchemaCreate = GetTableSchema( sTableName, database );

			// Rebuilds the statement that would create the table from the hashtable, so both texts
			// start with CREATE TABLE and the name. SQLite drops IF NOT EXISTS from the text it
			// stores, which lets a table created below match this form.
			String sSQLCreate = "CREATE TABLE " + sTableName + sSQL;

			//Removing additional spaces
			sTableSchemaCreate = RemoveMoreThanOneSpace( sTableSchemaCreate );
			// Square brackets and, two lines down, double quotes are removed only from the stored
			// text. Quoted or bracketed names in the database then compare equal to the bare names
			// used in the definitions.
			sTableSchemaCreate = sTableSchemaCreate.replace("[", "");
			sTableSchemaCreate = sTableSchemaCreate.replace("]", "");

			//Removing quotes
			sTableSchemaCreate = sTableSchemaCreate.replace("\"", "");

			// The three replacements remove a space after an opening parenthesis, before a closing
			// one and after a comma. Example: stored CREATE TABLE "roles" ( id INTEGER,  name TEXT
			// ) becomes CREATE TABLE roles (id INTEGER,name TEXT).
			sTableSchemaCreate = sTableSchemaCreate.replace( "( ", "(" );
			sTableSchemaCreate = sTableSchemaCreate.replace( " )", ")" );
			sTableSchemaCreate = sTableSchemaCreate.replace( ", ", "," );

			//Removing additional spaces
			sSQLCreate = RemoveMoreThanOneSpace( sSQLCreate );
			// The definition side gets the same whitespace and bracket steps, so formatting
			// differences alone do not cause a mismatch.
			sSQLCreate = sSQLCreate.replace("[", "");
			sSQLCreate = sSQLCreate.replace("]", "");

			sSQLCreate = sSQLCreate.replace("( ", "(");
			sSQLCreate = sSQLCreate.replace(" )", ")");
			sSQLCreate = sSQLCreate.replace(", ", ",");

			Log.d("info", "sTableschema: " + sTableSchemaCreate);
			Log.d("info", "sSQLCreate: " + sSQLCreate);

			// An empty stored text means the table is absent, so it is created. Equal texts mean
			// it already has this definition, so the IF NOT EXISTS statement does nothing and the
			// method still returns true.
			if ( sTableSchemaCreate.equals("") || sTableSchemaCreate.equals(sSQLCreate) )
			{
				Log.d("info", "not exists new table");
				// The statement is built from sSQL as it came from the hashtable, not from the
				// normalized text used for the comparison.
				database.execSQL( "CREATE TABLE IF NOT EXISTS " + sTableName + sSQL );
			}
			else
			{
				// update or create table
				Log.d("info", "updateorcreate");
				// The table exists with a different definition. It is left untouched and false
				// reports this. The create-table callers only log the result, except
				// upgradeVersion31, 35 and 44, which act on it.
				return false;
			}

			return true;
		}
		catch ( Exception ex )
		{
            CrashReport.writeToFile( CrashReport.getStackTrace(ex) );
            Log.d("Info", "CreateTableIfNecessary " + ex.toString());
			// Any exception, including a missing hashtable entry or a failing CREATE, becomes
			// false, so callers cannot tell a failure from a differing schema.
			return false;
		}
	}

	/**
	 * Rebuilds sTableName with the definition sUpgradeSQL (the text after "CREATE TABLE <name> ")
	 * while keeping its rows. It copies the table to a backup, creates the new table, copies the
	 * shared columns, drops the old table, renames the new one into place and drops the backup.
	 * Everything runs in one transaction on the database from getWritableDatabase. A failure
	 * at any step returns false and ends the transaction without success.
	 */
	public Boolean UpdateOrCreateTable( String sTableName, String sUpgradeSQL )
	{
	     // DateFormat.format is static. The instance only gives a way to call it and holds no
	     // state.
	     DateFormat df2 = new DateFormat();

         // Both names end in a year_month_day_hour_minute_second stamp, so a second run in a later
         // second does not clash with a leftover table from an earlier run.
         String sBackupTableName = sTableName + "_backup_" + df2.format("yyyy_MM_dd_HH_mm_ss", new Date());
         String sNewTableName = sTableName + "_new_" + df2.format("yyyy_MM_dd_HH_mm_ss", new Date());

         Log.d("info", "backup: " + sBackupTableName);
         Log.d("info", "new: " + sNewTableName);

		// Uses the shared helper database with the stored key, so this must not run from inside
		// onCreate or onUpgrade, where the helper is still opening the file.
		SQLiteDatabase db = getWritableDatabase( secretDatabaseKey );

		try
		{
			// CREATE TABLE AS SELECT copies the rows and column names but not constraints, keys,
			// defaults or indexes. The backup is only a data holder for the copy step.
			String sSQL = "create table " + sBackupTableName + " as select * FROM " + sTableName;
			String sSQLNewTable = "CREATE TABLE " + sNewTableName + " " + sUpgradeSQL;

			// The backup, the new table and the copy are all undone together if the transaction
			// ends without success.
			db.beginTransaction();

            db.execSQL( sSQL );
            db.execSQL( sSQLNewTable );

			// Only the column names are needed. A cursor on an empty table still reports them, so
			// LIMIT 1 keeps the read small without losing that information.
			String sSelect = "SELECT * FROM " + sBackupTableName + " LIMIT 1"; // Limit up Resultset to one record only Table columns
			Cursor cBackup = db.rawQuery( sSelect, null );
			
			String sSelectNew = "SELECT * FROM " + sNewTableName + " LIMIT 1"; // Limit up Resultset to one record only Table columns
			Cursor cNew = db.rawQuery( sSelectNew, null );
			
			// The result of moveToFirst is ignored because the column-name calls below work with
			// or without a row.
			cBackup.moveToFirst();
			cNew.moveToFirst();
			
			// Each entry is a column name with a trailing comma, in the new table's column order,
			// for columns that also exist in the backup.
			ArrayList<String> thBoth = new ArrayList<String>();
            Log.d("info", "cNew: " + cNew.getColumnCount());
            // For each new column the backup columns are scanned until the first equal name. The
            // comparison is case-sensitive, so Name and name are treated as different columns.
            for (int i = 0; i < cNew.getColumnCount(); i++) {
                for (int j = 0; j < cBackup.getColumnCount(); j++) {
                    if (cNew.getColumnName(i).equals(cBackup.getColumnName(j))) {
                        thBoth.add(cNew.getColumnName(i) + ",");
                        Log.d("info", "test1: " + cNew.getColumnName(i));
                        break;
                    }
                }
            }
			
			// Lists every backup column name. It is used only for the id check below.
			ArrayList<String> thFieldBackup = new ArrayList<String>(); 
			
			for ( int i = 0; i < cBackup.getColumnCount(); i++ )
            {
                thFieldBackup.add(cBackup.getColumnName(i));
                Log.d("info", "test2: " + cBackup.getColumnName(i));
            }

			// The two strings become the INSERT target list and the SELECT list. SQL pairs them by
			// position, so they must name the same columns in the same order.
			String sFieldOrderList = "";
			String sSelectList = "";

            // Every new-table column goes into the target list except id when the backup has none.
            // Example: backup (id, name, legacy) and new (id, name) give the target list id,name
            // and, from the loop above, the select list id,name.
            for ( int i = 0; i < cNew.getColumnCount(); i++ )
            {
                //If column "id" does not exist in Backup it is left out of the insert list
                String CurrentColumn = cNew.getColumnName(i);

                // When the backup has an id column the assignment keeps the same value. Only the
                // missing-id case changes the outcome, by skipping the column.
                if ("id".equals(CurrentColumn))
                    if (!thFieldBackup.contains("id"))
                        continue;
                    else
                        CurrentColumn = "id";

                sFieldOrderList = sFieldOrderList + CurrentColumn + ",";
            }

            // Joins the shared names, each already followed by a comma, into one string. The
            // trailing comma is removed next.
            for ( String SelectColumn : thBoth )
                sSelectList = sSelectList + SelectColumn;

            // Both lists end with a comma whenever they are non-empty. An empty list stays empty
            // and leaves an empty column list in the INSERT.
            if (sSelectList.endsWith(","))
                sSelectList = sSelectList.substring(0, sSelectList.length() - 1);

            if (sFieldOrderList.endsWith(","))
                sFieldOrderList = sFieldOrderList.substring(0, sFieldOrderList.length() - 1);

            Log.d("Info", "sSelectList " + sSelectList);
            Log.d("Info", "sFieldOrderList " + sFieldOrderList);
			 //List of column names to be used in INSERT statement
            try
            {
                // INSERT with SELECT copies every backup row in one statement, with the nth
                // selected column going to the nth target column.
                db.execSQL( "Insert into " + sNewTableName + " (" + sFieldOrderList + ") SELECT " + sSelectList + " FROM " + sBackupTableName );
                // The original table must be gone before the rename, because RENAME TO fails if
                // the target name is taken.
                db.execSQL( "DROP TABLE IF EXISTS " + sTableName ); // Drop the main table
                // After the rename the rebuilt table carries the original name. Indexes that
                // belonged to the dropped original are not recreated here.
                db.execSQL( "ALTER TABLE " + sNewTableName + " RENAME TO " + sTableName );
                db.execSQL( "DROP TABLE " + sBackupTableName );
            }

            catch ( Exception ex )
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(ex) );
                Log.d("Info:UrCTable", ex.toString());
                // Rethrowing sends control to the outer catch, which ends the transaction without
                // success so every step above is rolled back.
                throw ex;
            }

			cBackup.close();
			cNew.close();

			// Reached only when every statement succeeded. Marking success before endTransaction
			// is what makes endTransaction commit.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch ( Exception e )
		{
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            Log.d( "info", "Error: " + e.toString() );
			// Without the success mark, endTransaction rolls everything back, so the original
			// table and its rows stay as they were.
			db.endTransaction();
            return false;
		}
        return true;
	}

	public HashMap<String,String> GetFieldDataTypeSQL()
	{
		HashMap<String,String> mapDatatype = new HashMap<String,String>();

		String selectQueryCount = "PRAGMA table_info(" + "roles" + ")";
		Cursor cur = getWritableDatabase( secretDatabaseKey ).rawQuery( selectQueryCount, null );
		
		if ( cur.moveToFirst() )
			while ( !cur.isAfterLast() )
			{
                String columnName = cur.getString( cur.getColumnIndex("name") );
                String columnType = cur.getString( cur.getColumnIndex("type") ) ;
                Log.d("Info", "\n Name: " + columnName + "   Type: " + columnType );

                mapDatatype.put(columnName, columnType);
				cur.moveToNext();
			}

		cur.close();
		return mapDatatype;
	}

	/**
	 * \s matches any whitespace, so a run of two or more spaces, tabs or newlines becomes one
	 * space. Example: a, newline, two spaces, b becomes a b, while a single tab or newline is left
	 * as it is.
	 */
	public final String RemoveMoreThanOneSpace( String sQuery )
	{
		return sQuery.replaceAll( "\\s{2,}", " " );
	}

    /**
     * Maps null to 0. Any Integer is returned as it is. Any other type fails the cast, is logged
     * and gives 0, so a Long holding 5 also gives 0.
     */
    public final Integer NullToInteger(Object obj)
    {
        if (obj == null)
            return 0;
        else
        {
            try
            {
                // The cast only succeeds for an Integer object. A ClassCastException is a
                // RuntimeException and is caught below.
                return (Integer)obj;
            }
            catch ( RuntimeException rex )
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(rex) );
                return 0;
            }
        }
    }

    /**
     * Same idea as NullToInteger but returns a primitive and uses -1 for both null and a failed
     * cast, so callers can tell a missing value from a stored 0.
     */
    public final int NullToInt( Object obj )
    {
        if (obj == null)
            return -1;
        else
        {
            try
            {
                // Casting Object to int unboxes through Integer, so a Short or Long still throws
                // ClassCastException and returns -1.
                return (int)obj;
            }
            catch ( RuntimeException rex )
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(rex) );
                return -1;
            }
        }
    }

	/**
	 * SQLiteOpenHelper calls this when the file's stored version is below DATABASE_VERSION,
	 * passing that stored number as iOldVersion. Each test is a separate if, not else-if, so a
	 * file at version 40 runs steps 41 through 81 in ascending order. Steps 5, 6 and 7 have no try
	 * block, so an exception there leaves this method and no later step runs.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase sqliteDatabase, int iOldVersion, int iNewVersion)
	{
		Log.d(TAG, "onUpgrade: oldversion"+iOldVersion);
		Log.d(TAG, "onUpgrade: newversion"+iNewVersion);
		// Order matters because later steps build on earlier ones. Step 11 creates
		// groups_holidays, step 12 adds its timezone_id column, and step 13 removes a timezones
		// column that step 12 added.
		if ( iOldVersion < 4 )
			upgradeVersion4(sqliteDatabase);

		if ( iOldVersion < 5 )
			upgradeVersion5(sqliteDatabase);

		if ( iOldVersion < 6 )
			upgradeVersion6(sqliteDatabase);

		if ( iOldVersion < 7 )
			upgradeVersion7(sqliteDatabase);

		if ( iOldVersion < 8 )
			upgradeVersion8(sqliteDatabase);

		if ( iOldVersion < 9 )
			upgradeVersion9(sqliteDatabase);

		if ( iOldVersion < 10 )
			upgradeVersion10(sqliteDatabase);

		if ( iOldVersion < 11 )
			upgradeVersion11(sqliteDatabase);

		if ( iOldVersion < 12 )
			upgradeVersion12(sqliteDatabase);

		if ( iOldVersion < 13 )
			upgradeVersion13(sqliteDatabase);

		if ( iOldVersion < 14 )
			upgradeVersion14(sqliteDatabase);

		if ( iOldVersion < 15 )
			upgradeVersion15(sqliteDatabase);

		if ( iOldVersion < 16 )
			upgradeVersion16(sqliteDatabase);

		if ( iOldVersion < 17 )
			upgradeVersion17(sqliteDatabase);

		if ( iOldVersion < 18 )
			upgradeVersion18(sqliteDatabase);

		if ( iOldVersion < 19 )
			upgradeVersion19(sqliteDatabase);

		if ( iOldVersion < 20 )
			upgradeVersion20(sqliteDatabase);

		if ( iOldVersion < 21 )
			upgradeVersion21(sqliteDatabase);

		if ( iOldVersion < 22 )
			upgradeVersion22(sqliteDatabase);

		if ( iOldVersion < 23 )
			upgradeVersion23(sqliteDatabase);

		if ( iOldVersion < 24 )
			upgradeVersion24(sqliteDatabase);

		if ( iOldVersion < 25 )
			upgradeVersion25(sqliteDatabase);

		if ( iOldVersion < 26 )
			upgradeVersion26(sqliteDatabase);

		if ( iOldVersion < 27 )
			upgradeVersion27(sqliteDatabase);

		if ( iOldVersion < 28 )
			upgradeVersion28(sqliteDatabase);

		if ( iOldVersion < 30 )
			upgradeVersion30(sqliteDatabase);

		if ( iOldVersion < 31 )
			upgradeVersion31(sqliteDatabase);

		if ( iOldVersion < 33 )
			upgradeVersion33(sqliteDatabase);

		if ( iOldVersion < 34 )
			upgradeVersion34(sqliteDatabase);

		if ( iOldVersion < 35 )
			upgradeVersion35(sqliteDatabase);

        if ( iOldVersion < 36 )
            upgradeVersion36(sqliteDatabase);
	
        if ( iOldVersion < 37 )
			upgradeVersion37(sqliteDatabase);
        
        if ( iOldVersion < 38 )
            upgradeVersion38(sqliteDatabase);

        if ( iOldVersion < 39 )
            upgradeVersion39(sqliteDatabase);

        if ( iOldVersion < 40 )
            upgradeVersion40(sqliteDatabase);

        if ( iOldVersion < 41 )
            upgradeVersion41(sqliteDatabase);

        if ( iOldVersion < 42 )
            upgradeVersion42(sqliteDatabase);

        if ( iOldVersion < 43 )
            upgradeVersion43(sqliteDatabase);

        if ( iOldVersion < 44 )
            upgradeVersion44(sqliteDatabase);

        if ( iOldVersion < 45 )
            upgradeVersion45(sqliteDatabase);

        if ( iOldVersion < 46 )
            upgradeVersion46(sqliteDatabase);

        if ( iOldVersion < 47 )
            upgradeVersion47(sqliteDatabase);

        if ( iOldVersion < 48 )
            upgradeVersion48(sqliteDatabase);

        if ( iOldVersion < 49 )
            upgradeVersion49(sqliteDatabase);

        if ( iOldVersion < 50 )
            upgradeVersion50(sqliteDatabase);

        if ( iOldVersion < 51 )
            upgradeVersion51(sqliteDatabase);

        if ( iOldVersion < 52 )
            upgradeVersion52(sqliteDatabase);

        if ( iOldVersion < 53 )
            upgradeVersion53(sqliteDatabase);

        if ( iOldVersion < 54 )
            upgradeVersion54(sqliteDatabase);

        if ( iOldVersion < 55 )
            upgradeVersion55(sqliteDatabase);

        if ( iOldVersion < 57 )
            upgradeVersion57(sqliteDatabase);

        if ( iOldVersion < 58 )
            upgradeVersion58(sqliteDatabase);

        if ( iOldVersion < 59 )
            upgradeVersion59(sqliteDatabase);

        if ( iOldVersion < 60 )
            upgradeVersion60(sqliteDatabase);

        if ( iOldVersion < 61 )
            upgradeVersion61(sqliteDatabase);

        if ( iOldVersion < 62 )
            upgradeVersion62(sqliteDatabase);

        if ( iOldVersion < 63 )
            upgradeVersion63(sqliteDatabase);

        if ( iOldVersion < 64 )
            upgradeVersion64(sqliteDatabase);

        if ( iOldVersion < 65 )
            upgradeVersion65(sqliteDatabase);

        if ( iOldVersion < 66 )
            upgradeVersion66(sqliteDatabase);

        if ( iOldVersion < 67 )
            upgradeVersion67(sqliteDatabase);

        if ( iOldVersion < 68 )
            upgradeVersion68(sqliteDatabase);

        if ( iOldVersion < 69 )
            upgradeVersion69(sqliteDatabase);

        if ( iOldVersion < 70 )
            upgradeVersion70(sqliteDatabase);

        if ( iOldVersion < 71 )
            upgradeVersion71(sqliteDatabase);

        if ( iOldVersion < 72 )
            upgradeVersion72(sqliteDatabase);

        if ( iOldVersion < 73 )
            upgradeVersion73(sqliteDatabase);

        if ( iOldVersion < 74 )
            upgradeVersion74(sqliteDatabase);

        if ( iOldVersion < 75 )
            upgradeVersion75(sqliteDatabase);

        if ( iOldVersion < 76 )
            upgradeVersion76(sqliteDatabase);

        if ( iOldVersion < 77 )
            upgradeVersion77(sqliteDatabase);

        if ( iOldVersion < 78 )
            upgradeVersion78(sqliteDatabase);

        if ( iOldVersion < 79 )
            upgradeVersion79(sqliteDatabase);

        if ( iOldVersion < 80 )
            upgradeVersion80(sqliteDatabase);

        if ( iOldVersion < 81 )
            upgradeVersion81(sqliteDatabase);
	}

    /**
     * This is the common step pattern. A SELECT * cursor is opened only to read its column names,
     * and getColumnIndex returning -1 means the column is missing, so the ALTER runs once. A
     * missing table throws, is written to the crash file, and the upgrade goes on with the next
     * step.
     */
    private void upgradeVersion4(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM muster_activities";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // SQLite stores BOOLEAN columns with numeric affinity, so the default 0 is kept as
                // the integer 0.
                if (cursor.getColumnIndex("created_locally") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE muster_activities ADD COLUMN created_locally BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Replaces roles with the current definition and discards its rows. It also deletes the roles
     * row from the versions table.
     */
    private void upgradeVersion5(SQLiteDatabase sqliteDatabase)
    {
        String sTable = "roles";

        // DROP TABLE without IF EXISTS throws when roles is missing. With no catch in this step,
        // that exception leaves onUpgrade.
        sqliteDatabase.execSQL("DROP TABLE " + sTable );
        sqliteDatabase.execSQL("delete from versions where name='" + sTable + "'");
        if (createDB == null)
            createDB = new CreateTableHT();
        // roles no longer exists at this point, so GetTableSchema returns an empty string and the
        // table is created from the hashtable.
        if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
            Log.d("info", "not created " + sTable);
        else
            Log.i("Info", "created ");
    }

    /**
     * Same drop, clear and recreate sequence as step 5, applied to timezones.
     */
    private void upgradeVersion6(SQLiteDatabase sqliteDatabase)
     {
          String sTable = "timezones";

            sqliteDatabase.execSQL("DROP TABLE " + sTable );
            sqliteDatabase.execSQL("delete from versions where name='" + sTable + "'");
            if (createDB == null)
                createDB = new CreateTableHT();
            if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
                Log.d("info", "not created " + sTable);
            else
                Log.i("Info", "created ");
        }

    /**
     * Same drop, clear and recreate sequence as step 5, applied to reader_profiles. The columns
     * added by steps 8 and 9 are ALTERs on top of the recreated table.
     */
    private void upgradeVersion7(SQLiteDatabase sqliteDatabase)
     {
          String sTable = "reader_profiles";

            sqliteDatabase.execSQL("DROP TABLE " + sTable );
            sqliteDatabase.execSQL("delete from versions where name='" + sTable + "'");
            if (createDB == null)
                createDB = new CreateTableHT();
            if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
                Log.d("info", "not created " + sTable);
            else
                Log.i("Info", "created ");
        }

    private void upgradeVersion8(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("barcode_lookup_field") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN barcode_lookup_field VARCHAR(55)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion9(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("require_biometric_on_exit") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN require_biometric_on_exit BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }


        /**
         * Adds the column with an empty-string default, so existing readers rows read '' rather
         * than NULL.
         */
        private void upgradeVersion10(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                String sSQL = "SELECT * FROM readers";
                try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                    if (cursor.getColumnIndex("id_scan_license") == -1)
                        sqliteDatabase.execSQL("ALTER TABLE readers ADD COLUMN id_scan_license TEXT DEFAULT ''");
                }

            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
        }

     /**
      * Both tables come straight from the hashtable. A false result is only logged, and step 12
      * then alters whichever groups_holidays exists.
      */
     private void upgradeVersion11(SQLiteDatabase sqliteDatabase)
    {
        if (createDB == null)
                createDB = new CreateTableHT();
        if ( !CreateTableIfNecessary("holidays", "", createDB.htCreate, sqliteDatabase) )
            Log.d("info", "not created " + "holidays");
        else
            Log.i("Info", "created ");

        if ( !CreateTableIfNecessary("groups_holidays", "", createDB.htCreate, sqliteDatabase) )
            Log.d("info", "not created " + "groups_holidays");
        else
            Log.i("Info", "created ");

    }

    /**
     * Two separate try blocks, so a failure on groups_holidays does not stop the timezones columns
     * from being added.
     */
    private void upgradeVersion12(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM groups_holidays";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("timezone_id") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE groups_holidays ADD COLUMN timezone_id INTEGER(11)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try
        {
            String sSQL = "SELECT * FROM timezones";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // Adding a NOT NULL column to a table that has rows requires a non-null default,
                // which DEFAULT 0 supplies.
                if (cursor.getColumnIndex("enable_date_ranges") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE timezones ADD COLUMN enable_date_ranges BOOLEAN DEFAULT 0 NOT NULL");

                if (cursor.getColumnIndex("date_ranges") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE timezones ADD COLUMN date_ranges TEXT");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Creates timezone_dates, then removes the timezones column date_ranges that step 12 added.
     */
    private void upgradeVersion13(SQLiteDatabase sqliteDatabase)
    {
        if (createDB == null)
                createDB = new CreateTableHT();
        if ( !CreateTableIfNecessary("timezone_dates", "", createDB.htCreate, sqliteDatabase) )
            Log.d("info", "not created " + "timezone_dates");
        else
            Log.i("Info", "created timezone_dates ");

        try
        {
            String sSQL = "SELECT * FROM timezones";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // The drop runs only when the column exists, so a file that never had it is left
                // alone. Any failure, including an engine that rejects DROP COLUMN, is logged and
                // the column stays.
                if (cursor.getColumnIndex("date_ranges") != -1)
                    sqliteDatabase.execSQL("ALTER TABLE timezones DROP COLUMN date_ranges");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion14(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("display_employee_no_instead") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN display_employee_no_instead BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion15(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("muster_enable_missing_search") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_enable_missing_search BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion16(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("allow_search_of_invalid_badge") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN allow_search_of_invalid_badge BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion17(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // This flag defaults to 1, unlike its neighbours, so existing reader profiles
                // start with it enabled.
                if (cursor.getColumnIndex("auto_search_users") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN auto_search_users BOOLEAN DEFAULT 1");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion18(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("validate_biometric_from_card") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN validate_biometric_from_card BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Adds the same search flag to activity_log and activity_queue, each in its own try, so one
     * table failing does not skip the other.
     */
    private void upgradeVersion19(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM activity_log";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("search") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE activity_log ADD COLUMN search BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try
        {
            String sSQL = "SELECT * FROM activity_queue";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("search") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE activity_queue ADD COLUMN search BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion20(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM event_activities";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("search") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE event_activities ADD COLUMN search BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion21(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("disable_launcher") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN disable_launcher BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion22(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("logo_height") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN logo_height INTEGER DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion23(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("wipe_handheld_mins") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN wipe_handheld_mins INTEGER DEFAULT 0");

                if (cursor.getColumnIndex("disable_scan_mins") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN disable_scan_mins INTEGER DEFAULT 0");

                if (cursor.getColumnIndex("notify_last_sync_mins") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN notify_last_sync_mins INTEGER DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion24(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM badges";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // SQLite accepts any type name. TICKS contains none of INT, CHAR, CLOB, TEXT,
                // BLOB, REAL, FLOA or DOUB, so the column gets numeric affinity.
                if (cursor.getColumnIndex("expiration_date") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE badges ADD COLUMN expiration_date TICKS");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

    }

    private void upgradeVersion25(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                // Four columns are each checked separately, so a file that already has some of
                // them only gains the ones it lacks.
                if (cursor.getColumnIndex("last_name_first") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN last_name_first BOOLEAN DEFAULT 0");

                if (cursor.getColumnIndex("first_name_first") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN first_name_first BOOLEAN DEFAULT 0");
                
                if (cursor.getColumnIndex("text_size") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN text_size INTEGER DEFAULT 0");
                
                if (cursor.getColumnIndex("use_text_size") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN use_text_size BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }


    private void upgradeVersion26(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("fingerprint_timeout") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN fingerprint_timeout INTEGER DEFAULT 10000");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Adds host_name to four tables, each in its own try block, so a missing table affects only
     * its own ALTER.
     */
    private void upgradeVersion27(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM activity_log";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("host_name") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE activity_log ADD COLUMN host_name VARCHAR(100)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try
        {
            String sSQL = "SELECT * FROM activity_queue";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("host_name") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE activity_queue ADD COLUMN host_name VARCHAR(100)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try
        {
            String sSQL = "SELECT * FROM muster_activities";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("host_name") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE muster_activities ADD COLUMN host_name VARCHAR(100)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try
        {
            String sSQL = "SELECT * FROM event_activities";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("host_name") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE event_activities ADD COLUMN host_name VARCHAR(100)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion28(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("swipe_to_muster") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN swipe_to_muster BOOLEAN DEFAULT 0");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion30(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("status_access_denied") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN status_access_denied VARCHAR(255)");

                if (cursor.getColumnIndex("status_user_not_found") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN status_user_not_found VARCHAR(255)");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Rebuilds users from the current definition while keeping the listed columns. It also creates
     * udfs and users_udfs. Everything between the savepoint and its release is kept or undone
     * together.
     */
    private void upgradeVersion31(SQLiteDatabase sqliteDatabase)
    {
        boolean usersCopied = false;
        try
        {
            // A savepoint can start whether or not a transaction is already open, and ROLLBACK TO
            // undoes only the work done after it.
            sqliteDatabase.execSQL("SAVEPOINT upgrade_version_31");
            if (createDB == null)
                createDB = new CreateTableHT();

            CreateTableIfNecessary("udfs", "", createDB.htCreate, sqliteDatabase);
            CreateTableIfNecessary("users_udfs", "", createDB.htCreate, sqliteDatabase);

            // After the rename no table is named users, so CreateTableIfNecessary below finds no
            // stored schema and creates the table.
            sqliteDatabase.execSQL("ALTER TABLE users RENAME TO users_old");

            // The savepoint is kept only when users was recreated and filled. Otherwise it is
            // rolled back and these changes are undone, while the rest of the upgrade goes on.
            if (CreateTableIfNecessary("users", "", createDB.htCreate, sqliteDatabase) == true)
            {
                // The column list is written out because the new definition may add or reorder
                // columns. Any listed column missing from users_old makes this throw, which leaves
                // usersCopied false.
                sqliteDatabase.execSQL("INSERT INTO users (id, first_name, mi, last_name, role_id, badge_no, alternate_badge_no, employee_no, picture, company_id, host_id, telephone, telephone_cell, email, updated_at, is_visitor, is_host, start_date, end_date, watch_list_id, created_locally, deleted_at) " +
                        "SELECT id, first_name, mi, last_name, role_id, badge_no, alternate_badge_no, employee_no, picture, company_id, host_id, telephone, telephone_cell, email, updated_at, is_visitor, is_host, start_date, end_date, watch_list_id, created_locally, deleted_at FROM users_old");

                sqliteDatabase.execSQL("DROP TABLE users_old");

                usersCopied = true;
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
        finally
        {
            // This runs on every failure path. The savepoint is rolled back, which undoes the
            // rename and the udfs tables too, so users_old never remains as the only copy.
            if (!usersCopied)
                sqliteDatabase.execSQL("ROLLBACK TO upgrade_version_31");
            // RELEASE closes the savepoint in both cases. After ROLLBACK TO, the savepoint still
            // exists and has to be released.
            sqliteDatabase.execSQL("RELEASE upgrade_version_31");
        }
    }

    /**
     * Wraps the probe and ALTER in a transaction that is marked successful only when the column
     * was added. Any exception is logged and the transaction ends without success.
     */
    private void upgradeVersion33(SQLiteDatabase sqliteDatabase)
    {
        sqliteDatabase.beginTransaction();

        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {
                if (cursor.getColumnIndex("form_fields_displayed") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN form_fields_displayed VARCHAR(255) DEFAULT ''");
                    sqliteDatabase.setTransactionSuccessful();
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
        finally
        {
            // endTransaction runs in finally, so the transaction is closed even when the probe
            // query throws.
            sqliteDatabase.endTransaction();
        }
    }

        private void upgradeVersion34(SQLiteDatabase sqliteDatabase)
        {
            sqliteDatabase.beginTransaction();

            try
            {
                String sSQL = "SELECT * FROM reader_profiles";
                try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {
                    if (cursor.getColumnIndex("form_field_title") == -1)
                    {
                        sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN form_field_title VARCHAR(55) DEFAULT 'Health Tracker'");
                        sqliteDatabase.setTransactionSuccessful();
                    }
                }

            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
            finally
            {
                sqliteDatabase.endTransaction();
            }
        }

        /**
         * The transaction is marked successful only when activity_form_fields was created or
         * already matched its definition.
         */
        private void upgradeVersion35(SQLiteDatabase sqliteDatabase)
        {
            sqliteDatabase.beginTransaction();

            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                if (CreateTableIfNecessary("activity_form_fields", "", createDB.htCreate, sqliteDatabase))
                    sqliteDatabase.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
            finally
            {
                sqliteDatabase.endTransaction();
            }
        }

        private void upgradeVersion36(SQLiteDatabase sqliteDatabase)
        {
            sqliteDatabase.beginTransaction();

            try
            {
                String sSQL = "SELECT * FROM reader_profiles";
                try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {
                    if (cursor.getColumnIndex("activity_on_guard_log_in_out") == -1)
                    {
                        sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN activity_on_guard_log_in_out BOOLEAN DEFAULT 0");
                        sqliteDatabase.setTransactionSuccessful();
                    }
                }
            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
            finally
            {
                sqliteDatabase.endTransaction();
            }
        }

    private void upgradeVersion37(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("reader_validation_sounds") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN reader_validation_sounds VARCHAR");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Besides the column, this step removes the current_date_time preference.
     */
    private void upgradeVersion38(SQLiteDatabase sqliteDatabase)
    {
        sqliteDatabase.beginTransaction();

        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {
                if (cursor.getColumnIndex("reauthentication_time") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN reauthentication_time INTEGER DEFAULT 0");
                    sqliteDatabase.setTransactionSuccessful();
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
        finally
        {
            sqliteDatabase.endTransaction();
        }

        // The preference edit runs after the transaction and outside the try, so it happens
        // whether or not the column was added.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove("current_date_time").apply();
    }

    private void upgradeVersion39(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("use_ocr_scan") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN use_ocr_scan BOOLEAN DEFAULT 0");

                if (cursor.getColumnIndex("ocr_character_type_regex") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN ocr_character_type_regex TEXT DEFAULT ''");

                if (cursor.getColumnIndex("ocr_read_single_line") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN ocr_read_single_line BOOLEAN DEFAULT 0");

                if (cursor.getColumnIndex("barcode_regex") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN barcode_regex TEXT DEFAULT ''");

                if (cursor.getColumnIndex("barcode_prefix") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN barcode_prefix TEXT DEFAULT ''");

                if (cursor.getColumnIndex("barcode_postfix") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN barcode_postfix TEXT DEFAULT ''");

                if (cursor.getColumnIndex("ocr_prefix") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN ocr_prefix TEXT DEFAULT ''");

                if (cursor.getColumnIndex("ocr_postfix") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN ocr_postfix TEXT DEFAULT ''");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion40(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("disable_exit_mode") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN disable_exit_mode BOOLEAN DEFAULT 0");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion41(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("enable_form_field_on_entry") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_form_field_on_entry BOOLEAN DEFAULT 0");

                if (cursor.getColumnIndex("enable_form_field_on_exit") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_form_field_on_exit BOOLEAN DEFAULT 0");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion42(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("enable_multi_user_entry_exit") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_multi_user_entry_exit BOOLEAN DEFAULT 0");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion43(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("show_and_sort_by_last_reader_scan") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN show_and_sort_by_last_reader_scan BOOLEAN DEFAULT 0");

            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    /**
     * Runs only when users_last_zone still has a room_id column. The table is rebuilt from the
     * current definition and five named columns are copied, which drops room_id.
     */
    private void upgradeVersion44(SQLiteDatabase sqliteDatabase)
    {
        try {
            String sSQL = "SELECT * FROM users_last_zone";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {

                // getColumnIndex returns -1 when the column is absent, so any index of 0 or more
                // means the old layout is present.
                int roomColumn = cursor.getColumnIndex("room_id");

                if (roomColumn >= 0) {
                    // After the rename no table is named users_last_zone, so the create below sees
                    // no stored schema.
                    sqliteDatabase.execSQL("ALTER TABLE users_last_zone RENAME TO users_last_zone_backup");

                    // A fresh definitions object is always built here, replacing any that an
                    // earlier step created.
                    createDB = new CreateTableHT();
                    if (!CreateTableIfNecessary("users_last_zone", "", createDB.htCreate, sqliteDatabase))
                        Log.d("info", "not created " + "users_last_zone");
                    else
                    {
                        Log.i("Info", "created ");

                        // The unique index on user_id and zone_id in the handheld list means
                        // duplicate pairs in the backup would fail when that index is built.
                        sqliteDatabase.execSQL("INSERT INTO users_last_zone (id, user_id, zone_id,current_zone_timestamp, created_locally) SELECT id, user_id, zone_id,current_zone_timestamp, created_locally FROM users_last_zone_backup");
                        sqliteDatabase.execSQL("DROP TABLE users_last_zone_backup");
                    }
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion45(SQLiteDatabase sqliteDatabase)
    {
        try {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {

                // Only the first of the three columns is checked. They are always added together,
                // so the other two are assumed to follow its presence.
                if (cursor.getColumnIndex("muster_custom_list_sql") == -1) {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_custom_list_sql TEXT");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_custom_display_sql TEXT");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN timestamp_display_format TEXT");
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion46(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("websocket_port") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN websocket_port INTEGER");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN websocket_ssl BOOLEAN");
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion47(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("muster_custom_list_alignment") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_custom_list_alignment VARCHAR(255) DEFAULT ''");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_custom_list_size VARCHAR(15) DEFAULT ''");
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion48(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("sync_device_time_to_server") == -1)
                        sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN sync_device_time_to_server BOOLEAN");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion49(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("enable_grabba") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_grabba BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion50(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)){

                if (cursor.getColumnIndex("custom_access_granted_sound") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN custom_access_granted_sound TEXT DEFAULT ''");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN custom_access_denied_sound TEXT DEFAULT ''");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN custom_user_not_found_sound TEXT DEFAULT ''");
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN custom_exit_granted_sound TEXT DEFAULT ''");
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion51(SQLiteDatabase sqLiteDatabase)
    {
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM reader_profiles",null)) {

            if (cursor.getColumnIndex("enable_validation_tts") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_validation_tts BOOLEAN DEFAULT 0");

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM activity_form_fields",null)) {

            if (cursor.getColumnIndex("support_bt_device") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE activity_form_fields ADD COLUMN support_bt_device BOOLEAN DEFAULT 0");

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void upgradeVersion52(SQLiteDatabase sqLiteDatabase)
    {
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM reader_profiles",null)) {

            // The interval column gets its own check, so a file that already has it only gains the
            // enabled flag. Both status columns are then checked on their own.
            if (cursor.getColumnIndex("soft_anti_passback_enabled") == -1)
            {
                if (cursor.getColumnIndex("soft_anti_passback_interval") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN soft_anti_passback_interval INTEGER DEFAULT 0");

                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN soft_anti_passback_enabled BOOLEAN DEFAULT 0");
            }

            if (cursor.getColumnIndex("status_anti_passback") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN status_anti_passback TEXT DEFAULT ''");

            if (cursor.getColumnIndex("status_soft_anti_passback") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN status_soft_anti_passback TEXT DEFAULT ''");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void upgradeVersion53(SQLiteDatabase sqLiteDatabase)
    {
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM reader_profiles",null)) {

            if (cursor.getColumnIndex("enable_external_devices_setup") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN enable_external_devices_setup BOOLEAN DEFAULT 0");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void upgradeVersion54(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {

                if (cursor.getColumnIndex("check_date_message") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN check_date_message varchar(255)");

                if (cursor.getColumnIndex("check_date_field") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN check_date_field varchar(55)");

                if (cursor.getColumnIndex("disable_form_field_prompt_hours") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN disable_form_field_prompt_hours INTEGER DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }

        try (Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM users",null)) {

            if (cursor.getColumnIndex("last_form_field_response") == -1)
                sqliteDatabase.execSQL("ALTER TABLE users ADD COLUMN last_form_field_response TICKS");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void upgradeVersion55(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {

                if (cursor.getColumnIndex("prompt_form_field_once_daily") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN prompt_form_field_once_daily BOOLEAN DEFAULT 0");
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion57(SQLiteDatabase sqLiteDatabase)
    {
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM reader_profiles",null)) {

            if (cursor.getColumnIndex("json_settings") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN json_settings TEXT DEFAULT ''");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    private void upgradeVersion58(SQLiteDatabase sqLiteDatabase)
    {
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM users_udfs",null)) {

            if (cursor.getColumnIndex("status") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE users_udfs ADD COLUMN status VARCHAR(255)");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    /**
     * Creates the three muster-site tables, then adds muster_site_id to reader_profiles and
     * muster_activities with -1 as the default.
     */
    private void upgradeVersion59(SQLiteDatabase sqliteDatabase)
    {
        try {

            if (createDB == null)
                createDB = new CreateTableHT();

            String sTable = "muster_sites";

            if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
                Log.d("info", "not created " + sTable);
            else
                Log.i("Info", "muster_sites created ");

            sTable = "muster_sites_muster_to_zones";

            if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
                Log.d("info", "not created " + sTable);
            else
                Log.i("Info", "muster_sites_muster_to_zones created ");

            sTable = "muster_sites_monitored_zones";

            if ( !CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase) )
                Log.d("info", "not created " + sTable);
            else
                Log.i("Info", "muster_sites_monitored_zones created ");

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            // An exception while creating the tables ends the step here, so neither muster_site_id
            // column is added.
            return;
        }

        try (Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM reader_profiles",null)) {

            if (cursor.getColumnIndex("muster_site_id") == -1)
                sqliteDatabase.execSQL("ALTER TABLE reader_profiles ADD COLUMN muster_site_id BOOLEAN DEFAULT -1");

        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        try (Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM muster_activities",null)) {

            if (cursor.getColumnIndex("muster_site_id") == -1)
                sqliteDatabase.execSQL("ALTER TABLE muster_activities ADD COLUMN muster_site_id INTEGER DEFAULT -1");

        }
        catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    /**
     * Does not touch the database. When the deprecated key helper returns a non-empty string, its
     * value is passed through Utils.encryptKey and stored under the preference secretDatabaseKey.
     */
    private void upgradeVersion60(SQLiteDatabase sqlitedatabase)
    {
        String deprecatedDecryptKey = Utils.getDeprecatedDecryptKey(context);

        // An empty string is treated as no deprecated key, and the stored preference is left
        // unchanged.
        if (!deprecatedDecryptKey.equals(""))
        {
            String secretDatabaseKey60 = Utils.encryptKey(deprecatedDecryptKey);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putString("secretDatabaseKey", secretDatabaseKey60).apply();
        }
    }

    /**
     * Brings stored values in line with the -1 default that step 59 uses. Both the reader_profiles
     * rows and the muster_site_id preference change from 0 to -1.
     */
    private void upgradeVersion61(SQLiteDatabase sqliteDatabase)
    {
        try
        {
            String sSQL = "SELECT * FROM reader_profiles";
            try (Cursor cursor = sqliteDatabase.rawQuery(sSQL, null)) {

                if (cursor.getColumnIndex("muster_site_id") > 0)
                {
                    // NULL is rewritten as well as 0, so rows from before the column had a default
                    // also become -1.
                    sqliteDatabase.execSQL("UPDATE reader_profiles SET muster_site_id=-1 WHERE muster_site_id=0 OR muster_site_id IS NULL");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int musterSiteId = preferences.getInt("muster_site_id", -1);

                    // Only an explicit 0 is changed. A missing preference already reads as -1
                    // through the default passed to getInt.
                    if (musterSiteId == 0)
                        preferences.edit().putInt("muster_site_id", -1).apply();
                }
            }
        }
        catch (Exception e)
        {
            CrashReport.writeToFile( CrashReport.getStackTrace(e) );
        }
    }

    private void upgradeVersion62(SQLiteDatabase sqLiteDatabase)
    {
        // LIMIT 1 is enough because only the column names are read, as in the later steps that use
        // it.
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM groups_zones LIMIT 1", null)) {
            if (cursor.getColumnIndex("timezone_id") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE groups_zones ADD COLUMN timezone_id INTEGER DEFAULT -1");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM users_zones LIMIT 1", null)) {
            if (cursor.getColumnIndex("timezone_id") == -1)
                sqLiteDatabase.execSQL("ALTER TABLE users_zones ADD COLUMN timezone_id INTEGER DEFAULT -1");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

        /**
         * Adds the handheld index list to existing files. Every statement uses IF NOT EXISTS, so
         * indexes that are already present are skipped. The first failure stops the rest of the
         * list.
         */
        private void upgradeVersion63(SQLiteDatabase sqLiteDatabase)
        {
            try
            {
                for ( String index : GetCreateHandheldIndexes() )
                sqLiteDatabase.execSQL(index );

            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
        }

        /**
         * Reruns the handheld list, then adds the users and badges indexes. A failure in the first
         * list does not skip the second.
         */
        private void upgradeVersion64(SQLiteDatabase sqLiteDatabase)
        {
            try
            {
                for ( String index : GetCreateHandheldIndexes() )
                sqLiteDatabase.execSQL(index );
            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }

            try
            {
                // This list has its own try, so a failing handheld index does not stop the users
                // and badges indexes from being created.
                for ( String index : GetCreateUsersBadgesIndexes() )
                    sqLiteDatabase.execSQL(index );

            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
        }

        private void upgradeVersion65(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM groups LIMIT 1", null)) {
                if (cursor.getColumnIndex("allows_reader_login") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE groups ADD COLUMN allows_reader_login BOOLEAN DEFAULT 0");
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion66(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM badges LIMIT 1", null)) {
                if (cursor.getColumnIndex("badge_field_data_1") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE badges ADD COLUMN badge_field_data_1 VARCHAR(50) DEFAULT NULL");
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion67(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM badges", null)) {
                if (cursor.getColumnIndex("activation_date") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE badges ADD COLUMN activation_date TICKS");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        /**
         * The result of CreateTableIfNecessary is ignored, so a badge_layouts table that differs
         * from its definition is kept as it is.
         */
        private  void upgradeVersion68(SQLiteDatabase sqlitedatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "badge_layouts";

                CreateTableIfNecessary(sTable, "", createDB.htCreate, sqlitedatabase);
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        /**
         * Adds the two GPS columns. Only when both succeed does the step reset the doors entry in
         * the versions table.
         */
        private  void upgradeVersion69(SQLiteDatabase sqLiteDatabase)
        {
                try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM doors LIMIT 1", null)) {
                    if (cursor.getColumnIndex("gps_location") == -1) {
                        sqLiteDatabase.execSQL("ALTER TABLE doors ADD COLUMN gps_location VARCHAR(255)");
                        sqLiteDatabase.execSQL("ALTER TABLE doors ADD COLUMN gps_radius INTEGER DEFAULT -1");

                        String[] tableNames = {"doors"};
                        // The update writes an empty string to version and leaves the row in
                        // place, unlike steps 5 to 7, which delete their row.
                        ContentValues resetVersion = new ContentValues();
                        resetVersion.put("version", "");

                        // The table name is bound as a where argument, so only the row whose name
                        // equals doors is updated.
                        sqLiteDatabase.update("versions", resetVersion, "name=?", tableNames);
                    }
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
        }

        private  void upgradeVersion70(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "face_templates";

                CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase);
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private  void upgradeVersion71(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM badges", null)) {
                if (cursor.getColumnIndex("pin") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE badges ADD COLUMN pin VARCHAR(40)");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private  void upgradeVersion72(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM badges", null)) {
                if (cursor.getColumnIndex("pin_exempt") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE badges ADD COLUMN pin_exempt BOOLEAN DEFAULT 0");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private  void upgradeVersion73(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM readers", null)) {
                if (cursor.getColumnIndex("card_and_pin_mode") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE readers ADD COLUMN card_and_pin_mode INTEGER(11)");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion74(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "user_access_count";

                CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase);
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private  void upgradeVersion75(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM groups LIMIT 1", null)) {
                if (cursor.getColumnIndex("activation_date") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE groups ADD COLUMN activation_date TICKS");

                if (cursor.getColumnIndex("expiration_date") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE groups ADD COLUMN expiration_date TICKS");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion76(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "users_vehicle_types";

                if (!CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase))
                    Log.d("info", "not created " + sTable);
                else
                    Log.i("Info", "users_vehicle_types created ");

                sTable = "vehicles";

                if (!CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase))
                    Log.d("info", "not created " + sTable);
                else
                    Log.i("Info", "vehicles created ");

                sTable = "vehicle_types";

                if (!CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase))
                    Log.d("info", "not created " + sTable);
                else
                    Log.i("Info", "vehicle_types created ");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        /**
         * The empty-string default makes existing users read '' for gender rather than NULL.
         */
        private  void upgradeVersion77(SQLiteDatabase sqLiteDatabase)
        {
            try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM users", null)) {
                if (cursor.getColumnIndex("gender") == -1)
                    sqLiteDatabase.execSQL("ALTER TABLE users ADD COLUMN gender VARCHAR(25) DEFAULT ''");
            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion78(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "watch_lists";

                if (!CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase))
                    Log.d("info", "not created " + sTable);
                else
                    Log.i("Info", "watch_lists created ");

            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        private void upgradeVersion79(SQLiteDatabase sqliteDatabase)
        {
            try (Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM readers",null)) {

                if (cursor.getColumnIndex("id_scan_mrz_license") == -1)
                    sqliteDatabase.execSQL("ALTER TABLE readers ADD COLUMN id_scan_mrz_license TEXT DEFAULT ''");
            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }
        }

        /**
         * Both columns are added when the first is missing. max_allowed_users has no default, so
         * existing events read NULL for it.
         */
        private void upgradeVersion80(SQLiteDatabase sqliteDatabase)
        {
            try (Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM events",null)) {

                if (cursor.getColumnIndex("enable_max_users_validation") == -1)
                {
                    sqliteDatabase.execSQL("ALTER TABLE events ADD COLUMN enable_max_users_validation BOOLEAN DEFAULT 0");
                    sqliteDatabase.execSQL("ALTER TABLE events ADD COLUMN max_allowed_users INTEGER(11) ");
                }

            }
            catch (Exception e)
            {
                CrashReport.writeToFile( CrashReport.getStackTrace(e) );
            }

        }

        /**
         * Last step in the chain. Its number must stay equal to DATABASE_VERSION, or the next
         * version bump will not reach a step that needs it.
         */
        private void upgradeVersion81(SQLiteDatabase sqliteDatabase)
        {
            try
            {
                if (createDB == null)
                    createDB = new CreateTableHT();

                String sTable = "groups_vehicles";

                if (!CreateTableIfNecessary(sTable, "", createDB.htCreate, sqliteDatabase))
                    Log.d("info", "not created " + sTable);
                else
                    Log.i("Info", "groups_vehicles created ");

            }
            catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }
        }

        /**
         * Asks the connection for sqlite_version(), which returns one row with the SQLite library
         * version, and writes it to the error log. The value is not returned.
         */
        private void GetDbVersion(CoreDatabase handhelDatabase)
        {
                Cursor cDBVersion = handhelDatabase.GetDataRowsBySQL("select sqlite_version() AS sqlite_version");

                String dbVersion = "";
                // moveToNext starts before the first row, so the loop reads every returned row and
                // joins their first columns. With the single-row result this is just the version
                // string.
                while(cDBVersion.moveToNext())
                    dbVersion += cDBVersion.getString(0);

                Log.e("Version", dbVersion);

                cDBVersion.close();
        }
}
