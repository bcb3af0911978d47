/*
 * Stores purchasable products in a SQLite table named products and reads them back as ProductRow
 * objects keyed by SKU. ProductEntry holds the table and column names that onCreate, onUpgrade,
 * fromCursor and getProducts all build their SQL and lookups from, so a new column has to be added
 * in each of those places. onCreate builds the full current schema, while onUpgrade brings an
 * older table up to date with ALTER TABLE steps and then calls onCreate. getProducts loads every
 * row once, under a lock, into skuCache and afterwards returns that same map without touching the
 * database again.
 */
package com.jalrafen.audiobible.data.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductDatabase extends SQLiteOpenHelper
{
    /**
     * Defines the schema for the product database.
     */
    @SuppressWarnings({"unused"})
    public static abstract class ProductEntry implements BaseColumns
    {
        // Name of the one table; every schema statement and query in this class builds its SQL
        // from this constant.
        static final String TABLE_NAME = "products";
        static final String COLUMN_NAME_SKU = "sku";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_OWNED = "owned";
        static final String COLUMN_NAME_RECEIPT = "receipt";
        static final String COLUMN_NAME_DOWNLOAD_TOKEN = "download_token";
        // Integer flag; fromCursor treats any nonzero value as true, as it does for the owned,
        // isSubscription, isRented and isRental columns.
        static final String COLUMN_NAME_BOUGHT_FROM_APP_STORE =
                "bought_from_app_store";
        static final String COLUMN_NAME_DESCRIPTION = "description";
        static final String COLUMN_NAME_IS_SUBSCRIPTION = "isSubscription";
        static final String COLUMN_NAME_EXPIRATION_MS = "expirationMS";
        static final String COLUMN_NAME_IS_RENTED = "isRented";
        static final String COLUMN_NAME_IS_RENTAL = "isRental";
        // Stored as INTEGER and read with getInt; the unit is the one the column name states.
        static final String COLUMN_NAME_RENTAL_WATCH_PERIOD = "rental_watch_period_hours";
        static final String COLUMN_NAME_RENTAL_PERIOD = "rental_period_days";
        // Stored as INTEGER and read with getLong, as is expirationMS.
        static final String COLUMN_NAME_DATE_RENTED = "date_rented_ms";
        static final String COLUMN_NAME_DATE_RENTAL_STARTED = "date_rental_started_ms";
        // These two columns are the last ones added, in the version 4 step of onUpgrade.
        static final String COLUMN_NAME_RENTAL_SKU = "rental_sku";
        static final String COLUMN_NAME_PURCHASE_SKU = "purchase_sku";
    }

    /**
     * Contains values from one row in the product table.
     */
    public static class ProductRow
    {
        public String name;
        public String description;
        public boolean subscription;
        public long expirationMs;
        public String receipt;
        public String downloadToken;
        public boolean owned;
        public boolean boughtFromAppStore;
        public boolean rented;
        public boolean rental;
        public int rentalWatchPeriodHours;
        public int rentalPeriodDays;
        public long dateRentedMs;
        public long dateRentalStartedMs;
        public String rentalSku;
        public String purchaseSku;

        /**
         * Creates a new ProductRow object populated with values from the
         * current row in the product data Cursor object.
         * @param cursor A cursor object for accessing data from a result set
         *               obtained from a product data query. The Cursor object
         *               must be positioned on a valid row.
         * @return A new ProductRow object containing values from the current
         * row in the product data query result set.
         */
        static public ProductRow fromCursor(Cursor cursor)
        {
            // Every column is looked up by name with getColumnIndexOrThrow, so a cursor lacking
            // any ProductEntry column, such as one from a narrower SELECT, throws
            // IllegalArgumentException instead of reading the wrong field. The SKU is not copied;
            // getProducts reads it separately and uses it as the map key.
            ProductRow result = new ProductRow();

            result.name = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_NAME));
            result.description = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_DESCRIPTION));
            // Example: a stored isSubscription of 1 or 5 gives true, and 0 gives false.
            result.subscription = (cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_IS_SUBSCRIPTION)) != 0);
            result.expirationMs = cursor.getLong(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_EXPIRATION_MS));
            result.receipt = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_RECEIPT));
            result.downloadToken = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_DOWNLOAD_TOKEN));
            result.owned = (cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_OWNED)) != 0);
            result.boughtFromAppStore = (cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                            ProductEntry.COLUMN_NAME_BOUGHT_FROM_APP_STORE)) != 0);
            result.rented = (cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_IS_RENTED)) != 0);
            result.rental = (cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_IS_RENTAL)) != 0);
            result.rentalWatchPeriodHours = cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_RENTAL_WATCH_PERIOD));
            result.rentalPeriodDays = cursor.getInt(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_RENTAL_PERIOD));
            result.dateRentedMs = cursor.getLong(
                    cursor.getColumnIndexOrThrow(ProductEntry.COLUMN_NAME_DATE_RENTED));
            result.dateRentalStartedMs = cursor.getLong(
                    cursor.getColumnIndexOrThrow(ProductEntry.
                            COLUMN_NAME_DATE_RENTAL_STARTED));
            // The cursor has to come from a table at schema version 4 or later, because these two
            // columns exist only after that upgrade step or a fresh onCreate.
            result.rentalSku = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.
                            COLUMN_NAME_RENTAL_SKU));
            result.purchaseSku = cursor.getString(
                    cursor.getColumnIndexOrThrow(ProductEntry.
                            COLUMN_NAME_PURCHASE_SKU));

            return result;
        }
    }

    /**
     * Caches the in-memory product table so we don't need to keep re-querying
     * the database. Use with care. This value only gets set automatically on
     * the initial database query that fetches all products, so it's important
     * for clients to make sure it gets loaded.
     */
    public volatile ConcurrentHashMap<String, ProductRow> skuCache;

    /**
     * SQLiteOpenHelper compares this version with the one stored in the database file: a new file
     * gets onCreate, and a lower stored version gets onUpgrade with both numbers.
     */
    public ProductDatabase(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets onUpgrade call this method on a database that already has the table;
        // then nothing changes and no columns are added, which is why onUpgrade adds new columns
        // itself. _ID comes from BaseColumns and is the autoincrementing primary key.
        final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + ProductEntry.TABLE_NAME + "(" +
                    ProductEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ProductEntry.COLUMN_NAME_SKU + " TEXT," +
                    ProductEntry.COLUMN_NAME_NAME + " TEXT," +
                    ProductEntry.COLUMN_NAME_OWNED + " INTEGER," +
                    ProductEntry.COLUMN_NAME_RECEIPT + " TEXT," +
                    ProductEntry.COLUMN_NAME_DOWNLOAD_TOKEN + " TEXT," +
                    ProductEntry.COLUMN_NAME_BOUGHT_FROM_APP_STORE + " INTEGER," +
                    ProductEntry.COLUMN_NAME_DESCRIPTION + " TEXT," +
                    ProductEntry.COLUMN_NAME_IS_SUBSCRIPTION + " INTEGER," +
                    ProductEntry.COLUMN_NAME_EXPIRATION_MS + " INTEGER," +
                    ProductEntry.COLUMN_NAME_IS_RENTED + " INTEGER," +
                    ProductEntry.COLUMN_NAME_IS_RENTAL + " INTEGER," +
                    ProductEntry.COLUMN_NAME_RENTAL_WATCH_PERIOD + " INTEGER," +
                    ProductEntry.COLUMN_NAME_RENTAL_PERIOD + " INTEGER," +
                    ProductEntry.COLUMN_NAME_DATE_RENTED + " INTEGER," +
                    ProductEntry.COLUMN_NAME_DATE_RENTAL_STARTED + " INTEGER," +
                    ProductEntry.COLUMN_NAME_RENTAL_SKU + " TEXT," +
                    ProductEntry.COLUMN_NAME_PURCHASE_SKU + " TEXT" +
                ")";

        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Schema upgrades
        if (oldVersion == 1)
        {
            // The steps are cumulative and run in order: from version 1 all three blocks run, from
            // 2 the last two, and from 3 only the version 4 block. Only a table at exactly version
            // 1 receives these three columns.
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_DESCRIPTION + " TEXT");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_IS_SUBSCRIPTION + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_EXPIRATION_MS + " INTEGER");
        }

        // Existing rows get NULL in each of these six added columns, since no default value is
        // given.
        if (oldVersion < 3)
        {
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_IS_RENTED + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_IS_RENTAL + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_RENTAL_WATCH_PERIOD + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_RENTAL_PERIOD + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_DATE_RENTED + " INTEGER");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_DATE_RENTAL_STARTED + " INTEGER");
        }

        // Example: upgrading from 3 to 4 skips both earlier blocks and adds only rental_sku and
        // purchase_sku.
        if (oldVersion < 4)
        {
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_RENTAL_SKU + " TEXT");
            db.execSQL("ALTER TABLE " + ProductEntry.TABLE_NAME + " ADD COLUMN "
                    + ProductEntry.COLUMN_NAME_PURCHASE_SKU + " TEXT");
        }

        // Make sure all the tables exist now in the event they have been
        // recreated or dropped.
        onCreate(db);
    }

    /**
     * Reads all products in the product table and returns a hash table of
     * the products. The products can be accessed via their unique
     * product ID value.
     * @return A hash table containing entries for each product in the
     * database, addressable by the product's SKU value.
     */
    public Map<String, ProductRow> getProducts()
    {
        // Check the cache for data (double-checked locking).
        if (skuCache == null)
        {
            // Locks on this helper so only one thread runs the full query; threads arriving
            // meanwhile wait here and then find the published map at the second check.
            synchronized(this)
            {
                if (skuCache == null)
                {
                    // Filled in a local variable so the volatile field goes straight from null to
                    // a complete map; a thread passing the first unlocked check never sees rows
                    // still being added.
                    ConcurrentHashMap<String, ProductRow> products =
                            new ConcurrentHashMap<>();

                    // Create a "select * from products" query.
                    SQLiteDatabase db = getWritableDatabase();
                    String query = "select * from " + ProductEntry.TABLE_NAME;

                    // try-with-resources closes the cursor even if fromCursor throws; such an
                    // exception leaves skuCache null, so the next call runs the query again.
                    try (Cursor cursor = db.rawQuery(query, null))
                    {
                        // An empty table makes moveToFirst return false, so an empty map is cached
                        // and later calls return it without querying, even after rows are
                        // inserted.
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                // Each row needs a non-null sku, because ConcurrentHashMap rejects
                                // a null key with NullPointerException.
                                String sku = cursor.getString(
                                        cursor.getColumnIndexOrThrow(
                                                ProductEntry.COLUMN_NAME_SKU));
                                ProductRow row =
                                        ProductRow.fromCursor(cursor);

                                // Duplicate SKUs collapse to one entry: the row the cursor visits
                                // last replaces earlier ones.
                                products.put(sku, row);
                            }
                            while (cursor.moveToNext());
                        }
                    }

                    // Publish the cache only once it is fully loaded.
                    skuCache = products;
                }
            }
        }

        // Every caller receives the same shared map instance, not a copy, so a change made through
        // it is seen by all other callers.
        return skuCache;
    }
}
