/*
 * Holds the names shared by the movie provider's schema and its clients: one authority URI, and
 * for each table a nested class with a content URI, a cursor MIME type and column name strings.
 * MovieSQLManager builds its tables and views from these strings, so each string is both the key a
 * client reads from a cursor and the SQL column name. A table's SQL name is sometimes its
 * CONTENT_DIRECTORY and sometimes a separate name in MovieSQLManager.Tables. The CONCRETE_
 * constants prefix a column with its table so that the joined views can tell identical names
 * apart.
 */
package com.belritro.privilegemovies.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every CONTENT_URI below is AUTHORITY_URI with its class's CONTENT_DIRECTORY appended as one path
 * segment, for example AUTHORITY_URI followed by /crew for Crew.
 */
public final class  MoviesContract {
	
	 /**
     * The authority for the movies provider
     */
    public static final String AUTHORITY = "com.teleca.radius.movies";
 
    /**
     * The content URI for the top-level movies authority
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    
    /**
     * Constants for the MoviesList table 
     * of the Movies provider.
     */
    public static final class MoviesList implements BaseColumns {
    	
    	//hack to remove ambiguity error while join
    	public static final String CONCRETE_BASE_ID = "browselist._id";
		/**
		 * These prefixes use the SQL table name browselist, not this class's CONTENT_DIRECTORY, so
		 * they must follow MovieSQLManager.Tables.TABLE_BROWSE_LIST if that name changes. In a
		 * view, browselist.movie_title tells this title apart from the metadata column of the same
		 * name.
		 */
		public static final String CONCRETE_MOVIE_ID = "browselist.movie_id";
		public static final String CONCRETE_MOVIE_TITLE = "browselist.movie_title";
    	
        /**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "movielist";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of movie list data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        public static final String CATGORIES_ID = "categories_id";
        
        /**
         * movie_id has the same spelling in every table here, and the views pair browse and
         * metadata rows by comparing the two qualified forms of it.
         */
        public static final String MOVIE_ID = "movie_id";
                
        public static final String MOVIE_TITLE = "movie_title";
        
        public static final String MOVIE_THUMBNAIL_URL = "movie_thumbnail_url";

        public static final String MOVIE_THUMBNAIL_PATH = "movie_thumbnail_path";
        
    }
    
    /**
     * The prefix in CONCRETE_MOVIE_ID, metaData, matches both Tables.TABLE_META_DATA and this
     * class's CONTENT_DIRECTORY, so a rename must change all three.
     */
    public static final class MovieMetaData implements BaseColumns{
    	
    	//hack to remove ambiguity error while join
    	public static final String CONCRETE_MOVIE_ID = "metaData.movie_id";
    	
    	/**
    	 * The download and decrypt status sets both reuse the values 0, 1 and 2, so a stored
    	 * integer means nothing until you know which set it belongs to.
    	 */
    	public static final int DOWNLOAD = 0;
    	public static final int DOWNLOADING = 1;
		public static final int DOWNLOADED = 2;
		
		public static final int DECRYPT = 0;
    	public static final int DECRYPTING = 1;
		public static final int DECRYPTED = 2;
    	
    	/**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "metaData";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of movie metadata.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_metadata";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        public static final String MOVIE_ID = "movie_id";
        
        /**
         * The constant is named MOVIE_NAME, but its column is movie_title, the same string as
         * MoviesList.MOVIE_TITLE. An unqualified name would be ambiguous in a join, so the views
         * read the title through MoviesList.CONCRETE_MOVIE_TITLE.
         */
        public static final String MOVIE_NAME = "movie_title";
        
        public static final String MOVIE_TRAILER = "movie_trailer";
        
        public static final String MOVIE_RATING = "movie_rating";
        
        public static final String MOVIE_SYNOPSIS = "movie_synopsis";
        
        public static final String MOVIE_YEAR = "movie_year";
        
        public static final String MOVIE_DURATION = "movie_duration";
        
        public static final String MOVIE_COPYRIGHT = "movie_copyright";
        
        public static final String MOVIE_TOTAL_BYTES = "movie_total_bytes";
        
        public static final String MOVIE_LAST_UPDATED = "movie_last_updated";
        
        /**
         * Apart from the browse list columns, this column, is_movie_decrypted and movie_file_path
         * are the only ones the browse view exposes, and MovieSQLManager stores all three flags as
         * INTEGER.
         */
        public static final String MOVIE_IS_DWNLOADED = "is_movie_downloaded";
        
        public static final String MOVIE_IS_DECRYPTED = "is_movie_decrypted";
        public static final String MOVIE_DWNL_PATH = "movie_dwnld_path";
        
        public static final String MOVIE_NUM_TIMES_DWNLD = "no_of_times_dwnld";
        
        public static final String MOVIE_NUM_LCSN_REM = "licence_remaining";
        
        public static final String MOVIE_LAST_DOWNLOADED_TIME = "last_downloaded_time";
        
        public static final String MOVIE_FILE_PATH = "movie_file_path";
        
        public static final String MOVIE_PLAY_PATH = "movie_play_path";
        
        public static final String MOVIE_LICENSE = "movie_license";
                
    }
    
    /**
     * CONTENT_DIRECTORY is also the SQL table name, because MovieSQLManager creates the crew table
     * from this string, so renaming it changes both the URI path and the table.
     */
    public static final class Crew implements BaseColumns{
    	
    	/**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "crew";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of crew data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_crew";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        public static final String MOVIE_ID = "movie_id";
        
        public static final String MOVIE_CREW_NAME = "movie_crew_name";
        
        public static final String MOVIE_CREW_ROLE = "movie_crew_role";
    	
    }
    
/**
 * As with Crew, CONTENT_DIRECTORY is also the table name. Each row holds one name for one
 * movie_id, so a cast of five people is five rows.
 */
public static final class Cast implements BaseColumns{
    	
    	/**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "cast";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of cast data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_cast";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        public static final String MOVIE_ID = "movie_id";
        
        public static final String MOVIE_CAST_NAME = "movie_cast_name";
        
    	
    }
    
    /**
     * CONTENT_DIRECTORY here equals MovieSQLManager.Tables.TABLE_PACK_SHOT, the name the packshot
     * table is created with.
     */
    public static final class PackShot implements BaseColumns{
    	
    	public static final String TYPE_MOVIE_OF_MONTH = "MovieOfTheMonth";
    	public static final String TYPE_LARGE = "Large";
        public static final String TYPE_THIMBNAIL = "Thumbnail";
        /**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "packshot";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of packshot data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_packshot";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        public static final String MOVIE_ID = "movie_id";
        
        /**
         * The Java constant says type, but the SQL column is packshot_name, and raw SQL must use
         * that string value.
         */
        public static final String MOVIE_PACKSHOT_TYPE = "packshot_name";
        
        public static final String MOVIE_PACKSHOT_URL = "packshot_url";
        
        public static final String MOVIE_PACKSHOT_PATH = "packshot_path";

		public static final String MOVIE_PACKSHOT_WIDTH = "packshot_width";

		public static final String MOVIE_PACKSHOT_HEIGHT = "packshot_height";
    	
    }
    
    /**
     * MovieSQLManager creates this table under Tables.TABLE_PURCHASE_LOCATION rather than this
     * CONTENT_DIRECTORY, and it spells out the _id column there literally.
     */
    public static final class PurchaseLocation implements BaseColumns{
    	
    	/**
         * The table name offered by this provider
         */
        public static final String CONTENT_DIRECTORY = "purchase_locations";
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of purchase location data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_purchase_location";
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
        
        /**
         * purchase_location_id is an INTEGER column of its own, separate from the table's
         * autoincrement _id.
         */
        public static final String PURCHASE_LOCATION_ID = "purchase_location_id";
        
        public static final String PURCHASE_LOCATION_NAME = "purchase_location_name";
        
        
    	
    }
	
}
