/*
 * Creates the SQLite schema for the movie provider and hands out one shared helper through
 * getInstance. The schema has browse list, metadata, crew, cast, packshot and purchase location
 * tables, plus two views that join the browse list and metadata on movie_id. SQLiteOpenHelper
 * calls onCreate the first time the file is opened, and onCreate builds every table before the
 * views that read them. Table names come from Tables or from the contract's CONTENT_DIRECTORY
 * strings, and every column name comes from MoviesContract, so the contract and this schema must
 * change together.
 */
package com.belritro.privilegemovies.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belritro.privilegemovies.provider.MoviesContract.Cast;
import com.belritro.privilegemovies.provider.MoviesContract.Crew;
import com.belritro.privilegemovies.provider.MoviesContract.MovieMetaData;
import com.belritro.privilegemovies.provider.MoviesContract.MoviesList;
import com.belritro.privilegemovies.provider.MoviesContract.PackShot;
import com.belritro.privilegemovies.provider.MoviesContract.PurchaseLocation;

public class MovieSQLManager extends SQLiteOpenHelper{

	static final String DATABASE_NAME = "movieProvider.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in an existing file. Raising
	 * it makes existing databases go through onUpgrade instead of onCreate, so a new table or
	 * column reaches them only through onUpgrade.
	 */
	static final int DATABASE_VERSION = 1;
	
	private static MovieSQLManager mInstance = null;
	
	 
    /**
     * Builds the helper lazily under the class lock, so two threads cannot each create one. The
     * context from the first call is kept, and the argument of every later call is ignored.
     */
    static synchronized MovieSQLManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MovieSQLManager(context);
        }
        return mInstance;
    }
	
	
	/**
	 * TABLE_CREW and TABLE_CAST hold the same strings as Crew.CONTENT_DIRECTORY and
	 * Cast.CONTENT_DIRECTORY, which are the names onCreate actually uses, so a rename must touch
	 * both places.
	 */
	final static class Tables {
		
		public static final String TABLE_BROWSE_LIST = "browselist";
        public static final String TABLE_PACK_SHOT = "packshot";
        public static final String TABLE_META_DATA = "metaData";
        public static final String TABLE_CREW = "crew";
        public static final String TABLE_CAST = "cast";
        public static final String TABLE_PURCHASE_LOCATION = "purchase_location";
        
        public static final String TABLE_DWNLD_LIST = "downalod_list";
        public static final String TABLE_PACK_IMG = "pack_img_path";
        public static final String TABLE_THUMB_LIST = "thumbList";
        
    }
	
	/**
	 * These are the names of the two views built at the end of onCreate, and each one is dropped
	 * first if it already exists.
	 */
	final static class Views {
        
        /**
         * View Movie List columns and information
         */
        public static final String VIEW_MOVIE_LIST = "movieslist";
        
        /**
         * View BROWSE List columns and information
         */
        public static final String VIEW_BROWSE_LIST = "browseviewlist";
        
       
    }
	
	
	
	 public MovieSQLManager(Context context) {
		        super(context, DATABASE_NAME, null, DATABASE_VERSION);
		    }

	/**
	 * Both getters are synchronized on the helper, so concurrent callers open or reopen the shared
	 * database one at a time, while SQLiteOpenHelper does the actual work.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}
	
	/**
	 * Runs only when the database file does not exist yet, and SQLiteOpenHelper runs it inside a
	 * transaction. The views come last because their SELECTs name the browse list and metadata
	 * tables and their columns.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		createMovieListTb(db);
		createMovieMetaTb(db);
		createPackShotTb(db);
		createPurchaseLocationTb(db);
		createMoviesListView(db);
		createBrowseListView(db);
		
	}

	/**
	 * _id is the SQLite row key, while movie_id is the value both views join on. movie_id has no
	 * UNIQUE constraint, so two browse rows with the same movie_id each produce their own joined
	 * row.
	 */
	private void createMovieListTb(SQLiteDatabase db) {
		
		StringBuilder sql = new StringBuilder();
		sql
				.append("CREATE TABLE ").append(Tables.TABLE_BROWSE_LIST).append(" (")
				.append(MoviesList._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(MoviesList.MOVIE_ID).append(" INTEGER,")
				.append(MoviesList.MOVIE_THUMBNAIL_URL).append(" TEXT,")
				.append(MoviesList.MOVIE_TITLE).append(" TEXT,")
				.append(MoviesList.MOVIE_THUMBNAIL_PATH).append(" TEXT ")
				.append(")");
		
		db.execSQL(sql.toString());
		
	}
	
	/**
	 * Builds the metadata, crew and cast tables in turn with a single StringBuilder.
	 */
	private void createMovieMetaTb(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// MOVIE_NAME's column is movie_title, the same name the browse list uses, which is why
		// both views must qualify the title with its table.
		sql
				.append("CREATE TABLE ").append(Tables.TABLE_META_DATA).append(" (")
				.append(MovieMetaData._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(MovieMetaData.MOVIE_ID).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_NAME).append(" TEXT,")
				.append(MovieMetaData.MOVIE_TRAILER).append(" TEXT,")
				.append(MovieMetaData.MOVIE_RATING).append(" TEXT,")
				.append(MovieMetaData.MOVIE_SYNOPSIS).append(" TEXT,")
				.append(MovieMetaData.MOVIE_YEAR).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_DURATION).append(" TEXT,")
				.append(MovieMetaData.MOVIE_COPYRIGHT).append(" TEXT,")
				.append(MovieMetaData.MOVIE_TOTAL_BYTES).append(" LONG,")
				.append(MovieMetaData.MOVIE_LAST_UPDATED).append(" TEXT,")
				.append(MovieMetaData.MOVIE_IS_DWNLOADED).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_IS_DECRYPTED).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_NUM_TIMES_DWNLD).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_NUM_LCSN_REM).append(" INTEGER,")
				.append(MovieMetaData.MOVIE_LAST_DOWNLOADED_TIME).append(" TEXT,")
				.append(MovieMetaData.MOVIE_DWNL_PATH).append(" TEXT,")
				.append(MovieMetaData.MOVIE_FILE_PATH).append(" TEXT, ")
		        .append(MovieMetaData.MOVIE_PLAY_PATH).append(" TEXT,")
		        .append(MovieMetaData.MOVIE_LICENSE).append(" TEXT ")
				.append(")");
		db.execSQL(sql.toString());
		
		// setLength(0) empties the builder, so the next execSQL gets only the crew CREATE TABLE
		// and not the metadata text again.
		sql.setLength(0);
		// The crew and cast table names are the contract's CONTENT_DIRECTORY strings, so the URI
		// path segment and the table name are the same word. Their rows point to a movie only
		// through movie_id, without a foreign key.
		sql
				.append("CREATE TABLE ").append(Crew.CONTENT_DIRECTORY).append(" (")
				.append(Crew._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(Crew.MOVIE_ID).append(" INTEGER,")
				.append(Crew.MOVIE_CREW_NAME).append(" TEXT,")
				.append(Crew.MOVIE_CREW_ROLE).append(" TEXT ")
				.append(")");
		db.execSQL(sql.toString());
		
	    sql.setLength(0);
		sql
				.append("CREATE TABLE ").append(Cast.CONTENT_DIRECTORY).append(" (")
				 .append(Cast._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				 .append(Cast.MOVIE_ID).append(" INTEGER,")
				 .append(Cast.MOVIE_CAST_NAME).append(" TEXT ")
				.append(")");
		db.execSQL(sql.toString());
		
	}

	/**
	 * movie_id is not unique here either, so one movie can have any number of packshot rows, each
	 * with its own type, URL, local path and size.
	 */
	private void createPackShotTb(SQLiteDatabase db) {
		
		StringBuilder sql = new StringBuilder();
		sql
				.append("CREATE TABLE ").append(Tables.TABLE_PACK_SHOT).append(" (")
				.append(PackShot._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(PackShot.MOVIE_ID).append(" INTEGER,")
				.append(PackShot.MOVIE_PACKSHOT_TYPE).append(" TEXT,")
				.append(PackShot.MOVIE_PACKSHOT_URL).append(" TEXT,")
				.append(PackShot.MOVIE_PACKSHOT_PATH).append(" TEXT,")
				.append(PackShot.MOVIE_PACKSHOT_WIDTH).append(" INTEGER,")
				.append(PackShot.MOVIE_PACKSHOT_HEIGHT).append(" INTEGER ")
				.append(")");
		
		db.execSQL(sql.toString());
		
	}
	
	private void createPurchaseLocationTb(SQLiteDatabase db) {
		
		
		StringBuilder sql = new StringBuilder();
		// _id is written out literally. It equals BaseColumns._ID, so cursors that look up _ID
		// still find it.
		sql
				.append("CREATE TABLE ").append(Tables.TABLE_PURCHASE_LOCATION).append(" (")
				.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(PurchaseLocation.PURCHASE_LOCATION_ID).append(" INTEGER,")
				.append(PurchaseLocation.PURCHASE_LOCATION_NAME).append(" TEXT ")
				.append(")");
		db.execSQL(sql.toString());
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * The metadata table is the left side of the join, so every metadata row appears even with no
	 * browse entry. For such a row, browselist._id, movie_id, title and the thumbnail columns are
	 * null, and its movie_id is null even though metaData holds one, because the view reads
	 * movie_id from browselist.
	 */
	private void createMoviesListView(SQLiteDatabase db) {
		 
		 	db.execSQL("DROP VIEW IF EXISTS " + Views.VIEW_MOVIE_LIST +  ";");
		    
			// Only _id, movie_id and movie_title exist in both tables, so only they carry the
			// browselist prefix. Every other name belongs to a single table, and SQLite resolves
			// it without a prefix.
			String columnsMovies = MoviesList.CONCRETE_BASE_ID 
					+", "
					+MoviesList.CONCRETE_MOVIE_ID
					+", "
					+MoviesList.MOVIE_THUMBNAIL_PATH
					+", "
					+MoviesList.MOVIE_THUMBNAIL_URL
					+", "
					+ MoviesList.CONCRETE_MOVIE_TITLE
					+ ","
					+ MovieMetaData.MOVIE_TRAILER
					+ ","
					+ MovieMetaData.MOVIE_RATING
					+ ","
					+ MovieMetaData.MOVIE_SYNOPSIS
					+ ","
					+ MovieMetaData.MOVIE_YEAR
					+ ","
					+ MovieMetaData.MOVIE_DURATION
					+ ","
					+ MovieMetaData.MOVIE_COPYRIGHT
					+ ","
					+ MovieMetaData.MOVIE_TOTAL_BYTES
					+ ","
					+ MovieMetaData.MOVIE_LAST_UPDATED
					+ ","
					+ MovieMetaData.MOVIE_IS_DWNLOADED
					+ ","
					+ MovieMetaData.MOVIE_IS_DECRYPTED
					+ ","
					+ MovieMetaData.MOVIE_DWNL_PATH
					+ ","
					+ MovieMetaData.MOVIE_NUM_TIMES_DWNLD
					+ ","
					+ MovieMetaData.MOVIE_NUM_LCSN_REM
					+ ","
					+ MovieMetaData.MOVIE_LAST_DOWNLOADED_TIME
					+ ","
					+ MovieMetaData.MOVIE_FILE_PATH
					+ ", "
					+ MovieMetaData.MOVIE_PLAY_PATH
					+ ", "
					+ MovieMetaData.MOVIE_LICENSE;
			
			StringBuilder movieView = new StringBuilder();
			movieView
			.append("SELECT ")
			.append(columnsMovies)
			.append(" FROM ")
			.append(Tables.TABLE_META_DATA)
			.append(" LEFT OUTER JOIN ")
			.append(Tables.TABLE_BROWSE_LIST)
			.append(" ON (")
			.append(MoviesList.CONCRETE_MOVIE_ID)
			.append("=")
			.append(MovieMetaData.CONCRETE_MOVIE_ID)
			.append(")");
			 
			
			db.execSQL("CREATE VIEW " + Views.VIEW_MOVIE_LIST + " AS "
					+ movieView.toString());
		
	}
	
	/**
	 * The browse list is the left side here, so every browse row appears even when no metadata
	 * matches. For example, a browse row with movie_id 7 and no metadata row yields null for
	 * is_movie_downloaded, is_movie_decrypted and movie_file_path.
	 */
	private void createBrowseListView(SQLiteDatabase db) {
		
		db.execSQL("DROP VIEW IF EXISTS " + Views.VIEW_BROWSE_LIST  +";");
		
		String columnsBrowseMovies = MoviesList.CONCRETE_BASE_ID
				+ ", "
				+ MoviesList.CONCRETE_MOVIE_ID
				+ ", "
				+ MoviesList.MOVIE_THUMBNAIL_PATH
				+ ", "
				+ MoviesList.MOVIE_THUMBNAIL_URL
				+ ", "
				+ MoviesList.CONCRETE_MOVIE_TITLE
				+ ","
				+ MovieMetaData.MOVIE_IS_DWNLOADED
				+ ","
				+ MovieMetaData.MOVIE_IS_DECRYPTED
				+ ","
				+ MovieMetaData.MOVIE_FILE_PATH;
		
		 StringBuilder browseView = new StringBuilder();
		 browseView
		 .append("SELECT ")
		 .append(columnsBrowseMovies)
		 .append(" FROM ")
		 .append(Tables.TABLE_BROWSE_LIST)
		 .append(" LEFT OUTER JOIN ")
		 .append(Tables.TABLE_META_DATA)
		 .append(" ON (")
		 .append(MoviesList.CONCRETE_MOVIE_ID)
		 .append("=")
		 .append(MovieMetaData.CONCRETE_MOVIE_ID)
		 .append(")");
		 
		
		db.execSQL("CREATE VIEW " + Views.VIEW_BROWSE_LIST + " AS "
				+ browseView.toString());
	}
}
