/*
 * Defines the app's local SQLite schema and creates it on demand. The helper names one database
 * file at schema version 11. Android calls onCreate the first time the file is opened through
 * getReadableDatabase or getWritableDatabase. When the stored version is lower than 11 it calls
 * onUpgrade instead, which drops most tables and then calls onCreate to rebuild them from the same
 * statements. So onCreate is the single definition of the current layout, and any rows in dropped
 * tables are lost on every version bump.
 */
package com.calvorix.realresults;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps. Callers get a database through the
 * inherited getters, which run onCreate or onUpgrade once per file as needed.
 */
public class ClientDbHelper extends SQLiteOpenHelper {

    /**
     * Opening is lazy, so constructing the helper does no disk work. The database is created or
     * upgraded only when a database getter is first called.
     */
    public ClientDbHelper(Context context) {
        // The relative name puts the file in the app's private database directory, and a null
        // CursorFactory gives the default cursors. Raising 11 is the only way schema changes reach
        // existing installs: for example, a file stored at 10 triggers onUpgrade(db, 10, 11). A
        // file at 11 triggers neither callback. Lowering the number hits SQLiteOpenHelper's
        // default onDowngrade, which throws.
        super(context, "clientapp.db",  null, 11 );
    }
    /**
     * Runs inside the transaction SQLiteOpenHelper opens for creation, and runs again from
     * onUpgrade. Every statement uses "if not exists", so tables that onUpgrade did not drop are
     * skipped rather than failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlTable;
        // All statements share one try. If one fails, the tables after it are not created, and the
        // exception is only logged, so the open still succeeds with a partial schema.
        try {

            // Each table gets its own integer primary key autoincrement "id", which SQLite never
            // reuses for a deleted row. Remote identifiers such as user_id are kept in separate
            // columns. Most fields, including coordinates and flags like show_map or isPro, are
            // declared text. Code that reads them as numbers or booleans must parse the strings.
            sqlTable = "create table if not exists Users (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer , " +
                    "firstname text , " +
                    "lastname text , " +
                    "fullname text , " +
                    "email text , " +
                    "accountType text , " +
                    "company text , " +
                    "primary_phone text , " +
                    "address text , " +
                    "city text , " +
                    "state text , " +
                    "zip text , " +
                    "country text , " +
                    "website text , " +
                    "category_id text , " +
                    "category_name text , " +
                    "description text , " +
                    "title text ," +
                    "country_id text , " +
                    "state_id text , " +
                    "office_id integer , " +
                    "partner_id text , " +
                    "profile_picture_md5 text , " +
                    "profile_picture_url text , " +
                    "bgpicture_md5 text , " +
                    "bg_pictureurl text , " +
                    "add_name text , " +
                    "added text , " +
                    "isPro text , " +
                    "representative_name text ," +
                    "share_app_sms text ," +
                    "share_app_email text ," +
                    "share_app_email_subject text ," +
                    "share_app_facebook text ," +
                    "share_app_twitter text ," +
                    "share_app_facebook_link text ," +
                    "share_agent_sms text ," +
                    "share_agent_email text ," +
                    "share_provider_sms text ," +
                    "share_provider_email text , " +
                    "last_update text, " +
                    "longitude text , " +
                    "latitude text, " +
                    "show_map text, " +
                    "last_update_remote text, " +
                    "share_agent_facebook text, " +
                    "share_agent_twitter text, " +
                    "agent_profile_link text, " +
                    "promote_app_subject text, " +
                    "promote_app_email text, " +
                    "promote_app_sms text, " +
                    "show_address text, " +
                    "show_listing text, " +
                    "listing_url text, " +
                    "show_calculator text, " +
                    "secondary_phone text, " +
                    "show_refer text, " +
                    "share_mortgage_subject text, " +
                    "share_mortgage_email text, " +
                    "apply_mortgage_subject text, " +
                    "apply_mortgage_email text, " +
                    "listOption text, " +
                    "industry_title text, " +
                    "show_name text" +
                    ")";
            db.execSQL(sqlTable);

            // Keyed only by the local id. Nothing in the schema ties user_id here to Users,
            // because SQLite enforces no foreign key unless one is declared.
            sqlTable = "create table if not exists Reward (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer , " +
                    "program_type text , " +
                    "give_reward text , " +
                    "get_reward text , " +
                    "last_update text, " +
                    "last_update_remote text " +
                    ")";
            db.execSQL(sqlTable);

            // Colors are stored twice, as a hex string and as separate r, g and b text columns. A
            // writer has to keep both forms consistent, because nothing here derives one from the
            // other.
            sqlTable = "create table if not exists AppInfo (" +
                    "id integer primary key autoincrement, " +
                    "app_id integer , " +
                    "model text , " +
                    "model_id text , " +
                    "app_name text , " +
                    "store_name text , " +
                    "primary_color_hex text, " +
                    "primary_color_r text , " +
                    "primary_color_g text , " +
                    "primary_color_b text , " +
                    "secondary_color_hex text, " +
                    " secondary_color_r text , " +
                    "secondary_color_g text , " +
                    "secondary_color_b text , " +
                    "config_color_hex text , " +
                    "config_color_r text , " +
                    "config_color_g text , " +
                    "config_color_b text , " +
                    "show_office_bar text , " +
                    "enable_advertising text , " +
                    "agent_advertising text , " +
                    "enable_banner text , " +
                    "enable_agent_title text , " +
                    "icon_url text, " +
                    "partner_id text, " +
                    "office_logo_url text, " +
                    "office_logo_md5 text, " +
                    "android_link text, " +
                    "ios_link text, " +
                    "associate_url text, " +
                    "app_user_id text, " +
                    "is_background_white text, "+
                    "profile_editable text, "+
                    "last_update text, " +
                    "last_update_remote text, " +
                    "disable_provider_add text, "  +
                    "disable_provider_sort text"  +
                    ")";
            db.execSQL(sqlTable);

            // Links app_id, office_id and user_id as plain integer columns, and list_id scopes a
            // row to a list. No uniqueness constraint exists, so repeated inserts of the same
            // office produce duplicate rows.
            sqlTable = "create table if not exists AppOffice (" +
                    "id integer primary key autoincrement, " +
                    "app_id integer , " +
                    "office_id integer , " +
                    "user_id integer , " +
                    "org_name text , " +
                    "display_name text , " +
                    "office_logo_url text , " +
                    "office_logo_md5 text , " +
                    "last_update text, " +
                    "last_update_remote text, " +
                    "list_id integer" +
                    ")";
            db.execSQL(sqlTable);

            // Shares its first block of columns with DiscountServiceProviders and
            // UserServiceProviders. A change to a shared column usually has to be repeated in all
            // three statements. This table alone adds provider_category_string and
            // provider_category_id_string, and it shares is_user_provider, lock, show and
            // is_market_place only with UserServiceProviders.
            sqlTable = "create table if not exists ServiceProviders (" +
                    "id integer primary key autoincrement, " +
                    "provider_id integer , " +
                    "company text , " +
                    "contact_name text , " +
                    "phone text , " +
                    "email text , " +
                    "website text , " +
                    "address text , " +
                    "zip text , " +
                    "city text , " +
                    "state_id text , " +
                    "state text , " +
                    "country_id text , " +
                    "country text , " +
                    "subcategory_id text , " +
                    "subcategory text , " +
                    "category_id text , " +
                    "category text , " +
                    "description text , " +
                    "discount text , " +
                    "ad_id text , " +
                    "list_name text ," +
                    "discount_on text , " +
                    "discount_title text , " +
                    "longitude text , " +
                    "latitude text, " +
                    "ad text , " +
                    "logo_url text , " +
                    "banner_url text , " +
                    "profile_url text, " +
                    "header_color text, "+
                    "timestamp text, " +
                    "header_color_r text, " +
                    "header_color_g text, " +
                    "header_color_b text, " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "user_id integer, " +
                    "show_map text, " +
                    "last_update_remote text, " +
                    "show_address text, " +
                    "list_id integer, " +
                    "is_user_provider text, " +
                    "lock text, " +
                    "show text, " +
                    "is_market_place text, " +
                    "provider_category_string text, " +
                    "provider_category_id_string text" +
                    ")";
            db.execSQL(sqlTable);

            // category_id and parent_id are integer columns here. parent_id lets a row point at
            // another category's category_id to form a hierarchy, and sort_order is an integer, so
            // ORDER BY sorts numerically.
            sqlTable = "create table if not exists Categories (" +
                    "id integer primary key autoincrement, " +
                    "category_id integer , " +
                    "category_name text , " +
                    "category_image text , " +
                    "category_background_image text , " +
                    "parent_id integer , " +
                    "count text , " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "user_id integer, " +
                    "picture_timestamp text, " +
                    "last_update_remote text, " +
                    "list_id integer" +
                    ")";
            db.execSQL(sqlTable);

            // Holds speed, discount and ad as text per user_id and list_id, with the same pair of
            // local and remote update columns that most tables carry.
            sqlTable = "create table if not exists Dashboard (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer , " +
                    "speed text , " +
                    "discount text , " +
                    "ad text , " +
                    "last_update text, " +
                    "last_update_remote text, " +
                    "list_id integer" +
                    ")";
            db.execSQL(sqlTable);

            // Same layout as ServiceProviders up to list_id, but without the user-provider, lock,
            // show, market-place and category-string columns. Rows copied between the two tables
            // must drop or default those fields.
            sqlTable = "create table if not exists DiscountServiceProviders (" +
                    "id integer primary key autoincrement, " +
                    "provider_id integer , " +
                    "company text , " +
                    "contact_name text , " +
                    "phone text , " +
                    "email text , " +
                    "website text , " +
                    "address text , " +
                    "zip text , " +
                    "city text , " +
                    "state_id text , " +
                    "state text , " +
                    "country_id text , " +
                    "country text , " +
                    "subcategory_id text , " +
                    "subcategory text , " +
                    "category_id text , " +
                    "category text , " +
                    "description text , " +
                    "discount text , " +
                    "ad_id text , " +
                    "list_name text ," +
                    "discount_on text , " +
                    "discount_title text , " +
                    "longitude text , " +
                    "latitude text, " +
                    "ad text , " +
                    "logo_url text , " +
                    "banner_url text , " +
                    "profile_url text, " +
                    "header_color text, "+
                    "timestamp text, " +
                    "header_color_r text, " +
                    "header_color_g text, " +
                    "header_color_b text, " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "last_update_remote text, " +
                    "user_id integer, " +
                    "show_map text, " +
                    "show_address text, " +
                    "list_id integer" +
                    ")";
            db.execSQL(sqlTable);


            // hide_id is text rather than integer, so comparing it with a numeric provider_id
            // relies on SQLite's affinity conversion when matching rows.
            sqlTable = "create table if not exists HideServiceProviders (" +
                    "id integer primary key autoincrement, " +
                    "hide_id text , " +
                    "last_update text, " +
                    "last_update_remote text, " +
                    "user_id integer, " +
                    "dashboard text, " +
                    "list_id integer" +
                    ")";
            db.execSQL(sqlTable);


            // Stores a year of figures as fixed columns rather than rows: twelve
            // app_install_month_N, twelve app_share_month_N and twelve XAxis_N columns, all text.
            // Index N in one group lines up with the same N in the others. Changing the number of
            // months means editing the columns and every reader and writer of them.
            sqlTable = "create table if not exists AppStat (" +
                    "id integer primary key autoincrement, " +
                    "app_install_count text , " +
                    "app_share_count text, " +
                    "contact_count text, " +
                    "referral_count text, " +
                    "app_install_month_1 text, " +
                    "app_install_month_2 text, " +
                    "app_install_month_3 text, " +
                    "app_install_month_4 text, " +
                    "app_install_month_5 text, " +
                    "app_install_month_6 text, " +
                    "app_install_month_7 text, " +
                    "app_install_month_8 text, " +
                    "app_install_month_9 text, " +
                    "app_install_month_10 text, " +
                    "app_install_month_11 text, " +
                    "app_install_month_12 text, " +

                    "app_share_month_1 text, " +
                    "app_share_month_2 text, " +
                    "app_share_month_3 text, " +
                    "app_share_month_4 text, " +
                    "app_share_month_5 text, " +
                    "app_share_month_6 text, " +
                    "app_share_month_7 text, " +
                    "app_share_month_8 text, " +
                    "app_share_month_9 text, " +
                    "app_share_month_10 text, " +
                    "app_share_month_11 text, " +
                    "app_share_month_12 text, " +

                    "XAxis_1 text, " +
                    "XAxis_2 text, " +
                    "XAxis_3 text, " +
                    "XAxis_4 text, " +
                    "XAxis_5 text, " +
                    "XAxis_6 text, " +
                    "XAxis_7 text, " +
                    "XAxis_8 text, " +
                    "XAxis_9 text, " +
                    "XAxis_10 text, " +
                    "XAxis_11 text, " +
                    "XAxis_12 text, " +

                    "last_update text, " +
                    "list_id integer, " +
                    "last_update_remote text" +
                    ")";
            db.execSQL(sqlTable);

            // Mirrors Categories, but category_id and parent_id are text here and there is no
            // list_id. Values compare as strings in ORDER BY, so "10" sorts before "9", unlike the
            // integer columns in Categories.
            sqlTable = "create table if not exists UserCategories (" +
                    "id integer primary key autoincrement, " +
                    "category_id text , " +
                    "category_name text , " +
                    "category_image text , " +
                    "category_background_image text , " +
                    "parent_id text , " +
                    "count text , " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "user_id integer, " +
                    "picture_timestamp text, " +
                    "last_update_remote text" +
                    ")";
            db.execSQL(sqlTable);

            // A narrower copy of the provider layout. It has no logo, banner, profile or
            // header-color columns and no show_map, show_address or list_id, so a full provider
            // row cannot be stored here unchanged.
            sqlTable = "create table if not exists UserServiceProviders (" +
                    "id integer primary key autoincrement, " +
                    "provider_id integer , " +
                    "company text , " +
                    "contact_name text , " +
                    "phone text , " +
                    "email text , " +
                    "website text , " +
                    "address text , " +
                    "zip text , " +
                    "city text , " +
                    "state_id text , " +
                    "state text , " +
                    "country_id text , " +
                    "country text , " +
                    "subcategory_id text , " +
                    "subcategory text , " +
                    "category_id text , " +
                    "category text , " +
                    "description text , " +
                    "discount text , " +
                    "ad_id text , " +
                    "list_name text ," +
                    "discount_on text , " +
                    "discount_title text , " +
                    "longitude text , " +
                    "latitude text, " +
                    "ad text , " +
                    "is_user_provider text , " +
                    "lock text , " +
                    "show text, " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "user_id integer, " +
                    "last_update_remote text, " +
                    "is_market_place text" +
                    ")";
            db.execSQL(sqlTable);

            // One row per office_id carrying only the local and remote update marks. No unique
            // constraint stops duplicates for the same office.
            sqlTable = "create table if not exists OfficeAgentsDate (" +
                    "id integer primary key autoincrement, " +
                    "office_id integer , " +
                    "last_update_remote text , " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // onUpgrade does not drop this table, nor UserShareActivities or LoginUsers. Their
            // rows and existing columns survive a version bump, and editing these statements has
            // no effect on an already-created table.
            sqlTable = "create table if not exists UserActivities (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer , " +
                    "app_user_id integer , " +
                    "activity text , " +
                    "url text , " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // Each row records one activity with the user, app user, preferred agent and office,
            // list and provider ids as integers, and last_update as text.
            sqlTable = "create table if not exists UserShareActivities (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer , " +
                    "app_user_id integer , " +
                    "preferred_agent_id integer , " +
                    "preferred_agent_office_id integer , " +
                    "list_id integer , " +
                    "activity text , " +
                    "service_provider_id integer , " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);


            // Kept as separate rows of category_id and name, while ServiceProviders also holds
            // category names and ids as single text strings per provider.
            sqlTable = "create table if not exists ProviderCategories (" +
                    "id integer primary key autoincrement, " +
                    "category_id integer , " +
                    "name text , " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // Repeats many of the sharing and promotion text columns found in Users, such as
            // share_app_sms and promote_app_email, so each list can carry its own values.
            // office_id is text here, although other tables declare it integer.
            sqlTable = "create table if not exists Lists (" +
                    "id integer primary key autoincrement, " +
                    "list_id integer, " +
                    "user_id integer, " +
                    "vendor_id integer, " +
                    "account_type text, " +
                    "list_name text, " +
                    "list_description text, " +
                    "fullname text, " +
                    "category text, " +
                    "office_id text, " +
                    "company text, " +
                    "business_list text, " +
                    "owner text, " +
                    "editable text, " +
                    "picturemd5 text, " +
                    "pictureurl text, " +
                    "sort_order integer, " +
                    "list_share text, " +
                    "user_business_list_id integer, " +
                    "last_update text, " +
                    "created text, " +
                    "added text, " +
                    "last_update_remote text, " +
                    "show_refer text, " +
                    "invite_code text, " +
                    "share_app_sms text, " +
                    "share_app_email text, " +
                    "share_app_email_subject text, " +
                    "share_app_facebook text ," +
                    "share_app_twitter text ," +
                    "share_app_facebook_link text, " +
                    "promote_app_subject text, " +
                    "promote_app_email text, " +
                    "promote_app_sms text, " +
                    "independent_list text, " +
                    "reward text, " +
                    "can_be_remove text, " +
                    "show_listing text, " +
                    "show_calculator text, " +
                    "listOption text " +
                    ")";
            db.execSQL(sqlTable);

            // All amounts, ratios, terms and premiums are integer columns. Any fractional value
            // written here is stored under integer affinity, so a value like 2.5 is kept as a
            // real, while "3" given as a string becomes 3.
            sqlTable = "create table if not exists mortgage_insurance_rates (" +
                    "id integer primary key autoincrement, " +
                    "insurance_id integer, " +
                    "mortgage_amount integer, " +
                    "loan_to_value integer, " +
                    "term integer, " +
                    "premium integer, " +
                    "user_id integer, " +
                    "office_id integer, " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);


            // The down-payment bounds are text while rate is integer. Range lookups that compare
            // the bounds with numbers go through text affinity, which converts a numeric operand
            // to text before comparing.
            sqlTable = "create table if not exists cmhc_mortgage_insurance_rates (" +
                    "id integer primary key autoincrement, " +
                    "insurance_id integer, " +
                    "down_payment_min text, " +
                    "down_payment_max text, " +
                    "rate integer,  " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // Same shape as the previous table, but bounded by home_price_min and home_price_max
            // text columns.
            sqlTable = "create table if not exists cmhc_downpayment_rates (" +
                    "id integer primary key autoincrement, " +
                    "insurance_id integer, " +
                    "home_price_min text, " +
                    "home_price_max text, " +
                    "rate integer,  " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // One row per app_id holding apply and rate URLs, an apply email, and max_home_price
            // as text.
            sqlTable = "create table if not exists mortgage_apply_fields (" +
                    "id integer primary key autoincrement, " +
                    "app_id integer, " +
                    "apply_url text, " +
                    "apply_email text, " +
                    "apply_banner_url text, " +
                    "interest_rate_url text, " +
                    "modified text, " +
                    "last_update text, " +
                    "max_home_price text " +
                    ")";
            db.execSQL(sqlTable);


            // Holds only a user_id and its last_update, with a new autoincrement id per insert.
            // Repeated logins of the same user add rows unless a caller deletes the old ones.
            sqlTable = "create table if not exists LoginUsers (" +
                    "id integer primary key autoincrement, " +
                    "user_id integer, " +
                    "last_update text " +
                    ")";
            db.execSQL(sqlTable);

            // Stores members per list_id and vendor_id with contact, address and picture fields.
            // active and editable are text flags that callers must interpret.
            sqlTable = "create table if not exists ListMembers (" +
                    "id integer primary key autoincrement, " +
                    "list_id integer, " +
                    "vendor_id integer, " +
                    "user_id integer, " +
                    "firstname text, " +
                    "lastname text, " +
                    "fullname text, " +
                    "phone text, " +
                    "sms text, " +
                    "website text, " +
                    "company text, " +
                    "email text, " +
                    "description text, " +
                    "category text, " +
                    "address text, " +
                    "city text, " +
                    "state text, " +
                    "country text, " +
                    "zip text, " +
                    "picturemd5 text, " +
                    "profileurl text, " +
                    "user_business_list_id integer, " +
                    "sort_order integer, " +
                    "last_update text, " +
                    "added text, " +
                    "last_update_remote text, " +
                    "editable text, " +
                    "active text " +
                    ")";
            db.execSQL(sqlTable);

        } catch (Exception e) {
            // Calls getMessage on the caught exception to build the logged text, then returns
            // normally. SQLiteOpenHelper therefore commits whatever tables were created before the
            // failure.
            Logger.logInfo("db error: ","create table error " + e.getMessage().toString());
        }
    }

    /**
     * The old and new version numbers (i, i1) are ignored. Any upgrade, for example 5 to 11 or 10
     * to 11, performs the same drop-and-recreate, so no per-version migration of rows takes place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        Logger.logInfo("db error: ","onUpgrade");
        // Each drop uses IF EXISTS, so a table missing from an older file is skipped instead of
        // aborting the upgrade transaction.
        db.execSQL("DROP TABLE IF EXISTS Users");
        db.execSQL("DROP TABLE IF EXISTS Reward");
        db.execSQL("DROP TABLE IF EXISTS AppInfo");
        db.execSQL("DROP TABLE IF EXISTS AppOffice");
        db.execSQL("DROP TABLE IF EXISTS ServiceProviders");
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL("DROP TABLE IF EXISTS Dashboard");
        db.execSQL("DROP TABLE IF EXISTS Dashboard");
        db.execSQL("DROP TABLE IF EXISTS DiscountServiceProviders");
        db.execSQL("DROP TABLE IF EXISTS HideServiceProviders");
        db.execSQL("DROP TABLE IF EXISTS AppStat");
        db.execSQL("DROP TABLE IF EXISTS UserCategories");
        db.execSQL("DROP TABLE IF EXISTS UserServiceProviders");
        db.execSQL("DROP TABLE IF EXISTS OfficeAgentsDate");
        db.execSQL("DROP TABLE IF EXISTS Lists");
        db.execSQL("DROP TABLE IF EXISTS ProviderCategories");
        db.execSQL("DROP TABLE IF EXISTS mortgage_apply_fields");
        db.execSQL("DROP TABLE IF EXISTS mortgage_insurance_rates");
        db.execSQL("DROP TABLE IF EXISTS cmhc_mortgage_insurance_rates");
        db.execSQL("DROP TABLE IF EXISTS cmhc_downpayment_rates");
        db.execSQL("DROP TABLE IF EXISTS ListMembers");
        // Rebuilds the dropped tables from the current definitions within the same upgrade
        // transaction. Tables that were not dropped are skipped by onCreate's "if not exists" and
        // keep their old layout.
        onCreate(db);
    }
}
