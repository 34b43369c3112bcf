/*
 * Caches categories, places and their extra content in a local SQLite database so they can be read
 * back as model objects. A single shared helper is handed out by getInstance, and onCreate builds
 * three tables. A change of schema version drops every table, clears the server cache and rebuilds
 * the tables empty. Each save method writes rows with INSERT OR REPLACE keyed on uid and then
 * deletes the listed uids. The read methods rebuild model objects, turning millisecond numbers
 * back into dates and JSON text back into lists, and searchUsers matches words against place
 * names, texts and event content.
 */
package net.melronex.palermo.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.model.Address;

import org.json.JSONArray;
import org.json.JSONException;


public class CacheDatabase extends SQLiteOpenHelper
{
	/**
	 * Log tag, used when a stored extra cannot be parsed in getExtras.
	 */
	public static final String TAG = CacheDatabase.class.getName();

	
	/**
	 * Created on the first getInstance call and set back to null by clearDatabase, so the next
	 * getInstance builds a fresh helper.
	 */
	private static CacheDatabase instance = null;
	
	
	/**
	 * Set only when the instance is created, so later getInstance calls keep the first context; it
	 * is needed to delete the database file and to clear the server cache.
	 */
	private Context context;
	
	
	private CacheDatabase(Context context)
	{
		// When the stored schema version differs from 17, opening the database calls onUpgrade or
		// onDowngrade, and both discard all cached rows, so changing this number empties the
		// cache.
		super(context, "database.db", null, 17);
	}

	
	/**
	 * 
	 * This is the singleton instance of this database class.
	 * 
	 */
	public static CacheDatabase getInstance(Context context)
	{
		if (CacheDatabase.instance == null)
		{
			// The context is assigned here because the constructor passes it to the superclass
			// without storing it.
			CacheDatabase.instance = new CacheDatabase(context);
			CacheDatabase.instance.context = context;
		}
		
		return CacheDatabase.instance;
	}

	
	/**
	 * Called by SQLiteOpenHelper when the database is first created; extra.user_uid holds the uid
	 * of a user row, which is how searchUsers links events to places.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// This is the category table that stores the categories.
		db.execSQL("CREATE TABLE IF NOT EXISTS category ("
				+ "\tuid VARCHAR(64) NOT NULL,"
				+ "\tlast_modified TIMESTAMP,"
				+ "\ticon_url VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\timage_url VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\tis_shown INT DEFAULT 0,"
				+ "\tname VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\tsorting_id INT DEFAULT 0,"
				+ "\tPRIMARY KEY (uid));");

		// The 'user' table stores places with their address, contact data and opening times.
		db.execSQL("CREATE TABLE IF NOT EXISTS user ("
				+ "\tuid VARCHAR(64) NOT NULL,"
				+ "\tlast_modified TIMESTAMP,"
				+ "\taddress TEXT,"
				+ "category_id VARCHAR(64),"
				+ "city VARCHAR (256) DEFAULT '',"
				+ "\tcountry VARCHAR (256) DEFAULT '',"
				+ "\temail VARCHAR (256) DEFAULT '',"
				+ "\tfacebook VARCHAR (256) DEFAULT '',"
				+ "\ticon_url VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\timage_url VARCHAR(256) NOT NULL DEFAULT '',"
				+ "image_urls VARCHAR(2048) NOT NULL DEFAULT '',"
				+ "\tlatitude DOUBLE,"
				+ "\tlike INT,"
				+ "\tlikes INT,"
				+ "\tlongitude DOUBLE,"
				+ "\tname VARCHAR (256) DEFAULT '',"
				+ "\topening_days TEXT,"
				+ "\topening_hours TEXT,"
				+ "\tphone VARCHAR (256) DEFAULT '',"
				+ "\ttext TEXT,"
				+ "\twebsite VARCHAR (256) DEFAULT '',"
				+ "\tyoutube VARCHAR (256) DEFAULT '',"
				+ "\tPRIMARY KEY (uid));");

		// The 'extra' table can contain addresses, events, photos or videos belonging to a user entry.
		db.execSQL("CREATE TABLE IF NOT EXISTS extra ("
				+ "\tuid VARCHAR(64) NOT NULL,"
				+ "\tlast_modified TIMESTAMP,"
				+ "\tcreated_time TIMESTAMP,"
				+ "\tcontent TEXT,"
				+ "\tquantity INT,"
				+ "\ttype VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\tuser_uid VARCHAR(256) NOT NULL DEFAULT '',"
				+ "\tvalid_through TIMESTAMP,"
				+ "\tPRIMARY KEY (uid));");
	}

	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A downgrade is handled like an upgrade: the tables are dropped and recreated empty.
		this.onUpgrade(db, oldVersion, newVersion);
		
		// Additionally we clear the server cache
		ServerConnector.getInstance().clearCache(context);
	}

	
	/**
	 * Discards all cached data instead of migrating it, whatever the old and new version numbers
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        // Drop all tables and create a completely new database
        db.execSQL("DROP TABLE IF EXISTS category;");
        db.execSQL("DROP TABLE IF EXISTS extra;");
        db.execSQL("DROP TABLE IF EXISTS user;");
		
		ServerConnector.getInstance().clearCache(context);
        // onCreate must run after the drops; its CREATE TABLE IF NOT EXISTS statements would
        // otherwise keep the old tables and their old columns.
        this.onCreate(db);
	}


	/**
	 * Removes the whole database file and drops the singleton, so the next getInstance builds a
	 * new helper and the tables are created again on first access.
	 */
	public void clearDatabase()
	{
		// Delete the database
		context.deleteDatabase("database.db");

		// Reset the singleton instance
		instance = null;
	}
	
	
	/**
	 * Writes each category, replacing any row with the same uid, then deletes the rows listed in
	 * deletedUids; a null or empty list deletes nothing.
	 */
	public void saveCategories(ArrayList<Category> categories,
            ArrayList<String> deletedUids)
	{
		SQLiteDatabase db = getWritableDatabase();
		// The same array is refilled for each category, and the order of its entries must match
		// the column list of the INSERT below.
		String[] args = new String[7];
		
		for (Category category : categories)
		{
			args[0] = category.iconUrl;
			args[1] = category.imageUrl;
			args[2] = (category.shown ? "1" : "0");
			// Dates are stored as milliseconds since the epoch; getCategories turns them back into
			// Date objects.
			args[3] = String.valueOf(category.lastModified.getTime());
			args[4] = category.name;
			args[5] = String.valueOf(category.sortingId);
			args[6] = category.uid;

			db.execSQL("INSERT OR REPLACE INTO category "
					+ "(icon_url,image_url,is_shown,last_modified,name,sorting_id,uid) "
					+ "VALUES (?,?,?,?,?,?,?)", args);
		}

		if (deletedUids != null && deletedUids.size() > 0)
		{
			// For deletedUids ["a","b"] the statement becomes DELETE FROM category WHERE uid=? OR
			// uid=? with the arguments a and b, one placeholder per uid.
			StringBuilder sb = new StringBuilder("DELETE FROM category WHERE ");
			args = new String[deletedUids.size()];

			for (int i = 0; i < deletedUids.size(); ++i)
			{
				sb.append(i == 0 ? "" : " OR ");
				sb.append("uid=?");
				
				args[i] = deletedUids.get(i);
			}

			db.execSQL(sb.toString(), args);
		}
	}
	
	
	/**
	 * Returns every cached category keyed by uid; an empty table gives an empty map.
	 */
	public TreeMap<String, Category> getCategories()
	{
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT uid,last_modified,icon_url,image_url,is_shown,name,sorting_id ");
		sb.append("FROM category ");
		sb.append("ORDER BY sorting_id ASC");

		Cursor cursor = db.rawQuery(sb.toString(), null);
		// A TreeMap orders its entries by uid, so iterating it does not follow the sorting_id
		// order of the query.
		TreeMap<String, Category> categories = new TreeMap<String, Category>();

		if (cursor.moveToFirst())
		{
			do
			{
				Category entry = new Category();
				entry.uid = cursor.getString(0);
				entry.lastModified = new Date(cursor.getLong(1));
				entry.iconUrl = cursor.getString(2);
				entry.imageUrl = cursor.getString(3);
				// Any non-zero is_shown value counts as shown.
				entry.shown = cursor.getInt(4) != 0;
				entry.name = cursor.getString(5);
				entry.sortingId = cursor.getInt(6);

				categories.put(entry.uid, entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return categories;
	}
	
	
	/**
	 * Follows the same write pattern as saveCategories: the 22 values must follow the column order
	 * of the INSERT, and rows with equal uids are replaced.
	 */
	public void saveUsers(ArrayList<Place> users, ArrayList<String> deletedUids)
	{
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[22];

		for (Place user : users)
		{
			JSONArray imageUrls = user.encodeImageUrls();

			args[0] = user.address;
			args[1] = user.categoryId;
			args[2] = user.city;
			args[3] = user.country;
			args[4] = user.email;
			args[5] = user.facebook;
			args[6] = user.iconUrl;
			args[7] = user.imageUrl;
			// Image URLs are kept as one JSON array text, and a null array stores NULL, which
			// getUser and searchUsers skip when reading.
			args[8] = (imageUrls != null ? imageUrls.toString() : null);
			args[9] = String.valueOf(user.lastModified.getTime());
			args[10] = String.valueOf(user.latitude);
			// The liked flag is stored as 1 or 0, and the readers treat only 1 as true.
			args[11] = String.valueOf(user.liked ? 1 : 0);
			args[12] = String.valueOf(user.numLikes);
			args[13] = String.valueOf(user.longitude);
			args[14] = user.name;
			args[15] = user.openingDays;
			args[16] = user.openingHours;
			args[17] = user.phone;
			args[18] = user.text;
			args[19] = user.uid;
			args[20] = user.website;
			args[21] = user.youtube;

			db.execSQL("INSERT OR REPLACE INTO user "
					+ "(address,category_id,city,country,email,facebook,icon_url,image_url,image_urls,last_modified,latitude,like,likes,longitude,name,"
					+"opening_days,opening_hours,phone,text,uid,website,youtube) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
		}

		// Removals run after the inserts, so a uid that is both in users and in deletedUids
		// ends up deleted.
		if (deletedUids != null && deletedUids.size() > 0)
		{
			StringBuilder sb = new StringBuilder("DELETE FROM user WHERE ");
			String[] deleteArgs = new String[deletedUids.size()];

			for (int i = 0; i < deletedUids.size(); ++i)
			{
				sb.append(i == 0 ? "" : " OR ");
				sb.append("uid=?");
				deleteArgs[i] = deletedUids.get(i);
			}

			db.execSQL(sb.toString(), deleteArgs);
		}
	}
	
	
	/**
	 * Returns the place with the given uid, or null when no row matches; unlike searchUsers, it
	 * does not add an entry to the addresses list.
	 */
	public Place getUser(String uid)
	{
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,");
		sb.append("p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,");
		sb.append("p.text,p.uid,p.website,p.youtube ");
		sb.append("FROM user p ");
		sb.append("WHERE p.uid=?");

		// String.valueOf turns a null uid into the text null, which is then looked up like any
		// other uid.
		Cursor cursor = db.rawQuery(sb.toString(), new String[] { String.valueOf(uid) });
		Place result = null;
		
		if (cursor.moveToFirst())
		{
			result = new Place();
			
			result.address = cursor.getString(0);
			result.categoryId = cursor.getString(1);
			result.city = cursor.getString(2);
			result.country = cursor.getString(3);
			result.email = cursor.getString(4);
			result.facebook = cursor.getString(5);
			result.iconUrl = cursor.getString(6);
			result.imageUrl = cursor.getString(7);
		
			String imageUrls = cursor.getString(8);

			// NULL or empty text leaves the image URLs as new Place() set them, and invalid JSON
			// is ignored in the same way.
			if (imageUrls != null && !imageUrls.isEmpty())
			{
				try
				{
					result.decodeImageUrls(new JSONArray(imageUrls));
				}
				catch (JSONException e)
				{
					// An unparsable image URL list is ignored
				}
			}
			
			result.lastModified = new Date(cursor.getLong(9));
			result.latitude = cursor.getDouble(10);
			result.liked = (cursor.getInt(11) == 1);
			result.numLikes = cursor.getInt(12);
			result.longitude = cursor.getDouble(13);
			result.name = cursor.getString(14);
			result.openingDays = cursor.getString(15);
			result.openingHours = cursor.getString(16);
			result.phone = cursor.getString(17);
			result.text = cursor.getString(18);
			result.uid = cursor.getString(19);
			result.website = cursor.getString(20);
			result.youtube = cursor.getString(21);
		}

		cursor.close();
		return result;
	}
	
	
	/**
	 * Returns places ordered by name: all of them when search is null, otherwise those whose name
	 * or text, or the content of any of their event extras, contains at least one search word.
	 */
	public ArrayList<Place> searchUsers(String search)
	{
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		
		if (search == null)
		{
			sb.append("SELECT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,");
			sb.append("p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,");
			sb.append("p.text,p.uid,p.website,p.youtube ");
			sb.append("FROM user p ");
			sb.append("ORDER BY p.name ASC");
		}
		else
		{
			// Dots and commas act as word separators, so "Via Roma,3" gives the terms "Via",
			// "Roma" and "3". A run of separators counts as one. Only a blank search leaves an
			// empty term, which matches every place, as a null search does.
			String[] terms = search.replaceAll("[.,]", " ").trim().split(" +");
			sb.append("SELECT DISTINCT p.address,p.category_id,p.city,p.country,p.email,p.facebook,p.icon_url,p.image_url,p.image_urls,");
			sb.append("p.last_modified,p.latitude,p.like,p.likes,p.longitude,p.name,p.opening_days,p.opening_hours,p.phone,");
			sb.append("p.text,p.uid,p.website,p.youtube ");
			sb.append("FROM user p ");
			// The LEFT JOIN yields one row per extra of a place, or one row with NULL extra
			// columns for a place without extras; DISTINCT over the place columns collapses these
			// back to one row per place.
			sb.append("LEFT JOIN extra e ON e.user_uid=p.uid ");
			
			
			// Each term adds a group (p.name LIKE '%t%' OR p.text LIKE '%t%' OR event content LIKE
			// '%t%'), and the groups are joined by OR. With one term, the WHERE holds just that
			// group; with several, the first group opens an extra parenthesis and the last one
			// closes it, so "Via Roma" gives WHERE ((group Via) OR (group Roma)). The doubled %%
			// in the format string becomes one % wildcard, so a term matches anywhere in the text.
			for (int i = 0; i < terms.length; ++i)
			{
				// Escape quotes so the search term stays inside the SQL string literal
				String term = terms[i].replace("'", "''");

				if (i == 0)
				{
					if (i < (terms.length - 1))
					{
						sb.append(String.format(" WHERE ((p.name LIKE '%%%1$s%%' OR p.text LIKE '%%%1$s%%'"
							+ " OR (e.type == 'event' AND e.content LIKE '%%%1$s%%'))", term));
					}
					else
						sb.append(String.format(" WHERE (p.name LIKE '%%%1$s%%' OR p.text LIKE '%%%1$s%%'"
							+ " OR (e.type == 'event' AND e.content LIKE '%%%1$s%%'))", term));
				}
				else if (i < (terms.length - 1))
					sb.append(String.format(" OR (p.name LIKE '%%%1$s%%' OR p.text LIKE '%%%1$s%%'"
						+ " OR (e.type == 'event' AND e.content LIKE '%%%1$s%%'))",term));
				else
					sb.append(String.format(" OR (p.name LIKE '%%%1$s%%' OR p.text LIKE '%%%1$s%%'"
						+ " OR (e.type == 'event' AND e.content LIKE '%%%1$s%%')))",term));
				}
			
			sb.append(" ORDER BY p.name ASC");
		}

		
		// The search terms are written into the SQL text itself, so no selection arguments are
		// passed.
		Cursor cursor = db.rawQuery(sb.toString(), null);
		ArrayList<Place> result = new ArrayList<Place>();
		
		if (cursor.moveToFirst())
		{
			do
			{
				Place user = new Place();
				
				user.address = cursor.getString(0);
				user.categoryId = cursor.getString(1);
				user.city = cursor.getString(2);
				user.country = cursor.getString(3);
				user.email = cursor.getString(4);
				user.facebook = cursor.getString(5);
				user.iconUrl = cursor.getString(6);
				user.imageUrl = cursor.getString(7);

				String imageUrls = cursor.getString(8);
				
				if (imageUrls != null && !imageUrls.isEmpty())
				{
					try
					{
						user.decodeImageUrls(new JSONArray(imageUrls));
					}
					catch (JSONException e)
					{
						// An unparsable image URL list is ignored
					}
				}
				
				user.lastModified = new Date(cursor.getLong(9));
				user.latitude = cursor.getDouble(10);
				user.liked = (cursor.getInt(11) == 1);
				user.numLikes = cursor.getInt(12);
				user.longitude = cursor.getDouble(13);
				user.name = cursor.getString(14);
				user.openingDays = cursor.getString(15);
				user.openingHours = cursor.getString(16);
				user.phone = cursor.getString(17);
				user.text = cursor.getString(18);
				user.uid = cursor.getString(19);
				user.website = cursor.getString(20);
				user.youtube = cursor.getString(21);

				// Each result gets one Address copied from the place's own location columns.
				Address address = new Address();
				address.latitude = user.latitude;
				address.longitude = user.longitude;
				address.address = user.address;
				address.city = user.city;
				address.country = user.country;
				
				user.addresses.add(address);
				result.add(user);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return result;
	}
	
	
	/**
	 * Stores extra content rows keyed by uid, then deletes the rows listed in deletedUids, in the
	 * same way as saveCategories.
	 */
	public void saveExtras(ArrayList<Content> extras, ArrayList<String> deletedUids)
	{
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[8];

		for (Content extra : extras)
		{
			JSONArray content = extra.encodeContent();
			
			args[0] = extra.uid;
			args[1] = String.valueOf(extra.lastModified.getTime());
			args[2] = String.valueOf(extra.created.getTime());
			// A null encoding stores NULL, which getExtras passes on to decodeContent as null.
			args[3] = (content == null ? null : content.toString());
			args[4] = String.valueOf(extra.quantity);
			// The type is stored in lower case, the form that getExtras compares against and that
			// searchUsers filters on as 'event'.
			args[5] = extra.type.toString().toLowerCase();
			args[6] = extra.userUid;
			args[7] = String.valueOf(extra.validThrough.getTime());
			
			db.execSQL("INSERT OR REPLACE INTO extra "
					+ "(uid,last_modified,created_time,content,quantity,type,user_uid,valid_through) "
					+ "VALUES (?,?,?,?,?,?,?,?)", args);
		}

		if (deletedUids != null && deletedUids.size() > 0)
		{
			StringBuilder sb = new StringBuilder("DELETE FROM extra WHERE ");
			String[] deleteArgs = new String[deletedUids.size()];

			for (int i = 0; i < deletedUids.size(); ++i)
			{
				sb.append(i == 0 ? "" : " OR ");
				sb.append("uid=?");
				deleteArgs[i] = deletedUids.get(i);
			}

			db.execSQL(sb.toString(), deleteArgs);
		}
	}
	
	
	/**
	 * Returns all extras ordered by uid descending, using text comparison.
	 */
	public ArrayList<Content> getExtras()
	{
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT uid,last_modified,created_time,content,quantity,type,user_uid,valid_through ");
		sb.append("FROM extra ");
		sb.append("ORDER BY uid DESC");

		Cursor cursor = db.rawQuery(sb.toString(), null);
		ArrayList<Content> result = new ArrayList<Content>();
		
		if (cursor.moveToFirst())
		{
			do
			{
				// The try covers a single row, so a row with unparsable content is logged and
				// skipped while the remaining rows are still returned.
				try
				{
					Content extra = new Content();
					
					extra.uid = cursor.getString(0);
					extra.lastModified = new Date(cursor.getLong(1));
					extra.created = new Date(cursor.getLong(2));
					
					String content = cursor.getString(3);
					extra.quantity = cursor.getInt(4);
					
					String type = cursor.getString(5);
					
					// Only the four lowercase type names are mapped, and any other text leaves
					// extra.type as new Content() set it.
					if (type.compareTo("address") == 0)
						extra.type = Content.ContentType.ADDRESS;
					else if (type.compareTo("event") == 0)
						extra.type = Content.ContentType.EVENT;
					else if (type.compareTo("photo") == 0)
						extra.type = Content.ContentType.PHOTO;
					else if (type.compareTo("video") == 0)
						extra.type = Content.ContentType.VIDEO;
					
					// A NULL content column is passed on as null instead of being parsed.
					extra.decodeContent(content == null ? null : new JSONArray(content));
					extra.userUid = cursor.getString(6);
					extra.validThrough = new Date(cursor.getLong(7));

					result.add(extra);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Unable to parse json content: " + e.toString(), e);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		return result;
	}
}
