/*
 * Opens, builds and checks the local SQLite store for groups, group memberships, users and
 * friendships through Room, and hands out one lazily built DAO object per interface.
 * createOpenHelper wraps a RoomOpenHelper around a delegate: on a fresh file Room calls
 * createAllTables, on a destructive migration dropAllTables, after opening or migrating
 * onValidateSchema, and finally onOpen. The four table names `_group`, `group_user`, `im_user` and
 * `user_friend` recur in the create, drop, validation, invalidation-tracker and clearAllTables
 * code, so a table added or renamed in one place must be changed in all of them. The DAO accessors
 * share this instance as their lock.
 */
package com.lorvovio.lib.user.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lorvovio.lib.user.db.dao.GroupDao;
import com.lorvovio.lib.user.db.dao.GroupDao_Impl;
import com.lorvovio.lib.user.db.dao.GroupUserDao;
import com.lorvovio.lib.user.db.dao.GroupUserDao_Impl;
import com.lorvovio.lib.user.db.dao.UserDao;
import com.lorvovio.lib.user.db.dao.UserDao_Impl;
import com.lorvovio.lib.user.db.dao.UserFriendDao;
import com.lorvovio.lib.user.db.dao.UserFriendDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDatabase_Impl extends UserDatabase {
  // The four DAO fields are volatile so that the unlocked read in each accessor sees a fully built
  // object once another thread has published it inside the synchronized block.
  private volatile GroupDao _groupDao;

  private volatile GroupUserDao _groupUserDao;

  private volatile UserDao _userDao;

  private volatile UserFriendDao _userFriendDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) fixes the schema version at 1, and the first hash passed after the delegate must
    // equal the identity hash written into room_master_table by createAllTables, or RoomOpenHelper
    // treats the existing file as a different schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // group_id is a plain INTEGER primary key with no AUTOINCREMENT, so callers supply group
        // ids themselves, and inserting a row whose group_id already exists breaks the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `_group` (`group_id` INTEGER NOT NULL, `group_type` INTEGER NOT NULL, `group_name` TEXT NOT NULL, `group_size` INTEGER NOT NULL, `avatar_url` TEXT, `owner_id` INTEGER NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `delete_time` TEXT, `sync_time` TEXT NOT NULL, PRIMARY KEY(`group_id`))");
        // Membership rows get an AUTOINCREMENT surrogate id, and the unique index on (group_id,
        // user_id) created next keeps each user in a group at most once, so a second row for the
        // same pair fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `group_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `group_role` TEXT NOT NULL, `user_alias` TEXT, `owner_id` INTEGER NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `delete_time` TEXT, `sync_time` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_user_group_id_user_id` ON `group_user` (`group_id`, `user_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `im_user` (`id` INTEGER NOT NULL, `first_name` TEXT, `middle_name` TEXT, `last_name` TEXT, `user_name` TEXT NOT NULL, `avatar_url` TEXT, `country_code` TEXT, `phone_number` TEXT, `email` TEXT, `position` TEXT, `sex` INTEGER NOT NULL, `owner_id` INTEGER NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `delete_time` TEXT, `sync_time` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user_friend` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER NOT NULL, `friend_id` INTEGER NOT NULL, `state` INTEGER NOT NULL, `remark` TEXT, `owner_id` INTEGER NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL, `delete_time` TEXT, `sync_time` TEXT NOT NULL)");
        // Unlike the group_user index, this one includes owner_id, so the same user and friend
        // pair may be stored once for each owner, e.g. (1,5,9) and (2,5,9) can coexist but a
        // second (1,5,9) is rejected.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_friend_owner_id_user_id_friend_id` ON `user_friend` (`owner_id`, `user_id`, `friend_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single row with id 42 holds the identity hash, and INSERT OR REPLACE keeps it at
        // exactly one row even when this runs again after a destructive drop.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd9c3c2a62e25a5ee0650b8c2c18956fc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table survives and its row is
        // replaced when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `_group`");
        _db.execSQL("DROP TABLE IF EXISTS `group_user`");
        _db.execSQL("DROP TABLE IF EXISTS `im_user`");
        _db.execSQL("DROP TABLE IF EXISTS `user_friend`");
        // mCallbacks stays null when no callbacks were registered, so each notification loop
        // checks it first and walks the list by index.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the invalidation tracker is set up and before callbacks
        // run, so code reached from them sees the database as open.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Any FTS sync triggers are removed before migration steps run; onPostMigrate is empty
        // because this schema declares no FTS tables whose triggers would need restoring.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // For each table an expected TableInfo is built and compared with TableInfo.read from the
      // file; the first mismatch returns a failure naming the table and showing both descriptions,
      // so later tables are not checked.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(10);
        // Each Column takes the name, type affinity, NOT NULL flag, position in the primary key (1
        // for the first key column, 0 for none) and a null default; group_id is therefore NOT NULL
        // and the sole key column.
        _columnsGroup.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 1, null, 1));
        _columnsGroup.put("group_type", new TableInfo.Column("group_type", "INTEGER", true, 0, null, 1));
        _columnsGroup.put("group_name", new TableInfo.Column("group_name", "TEXT", true, 0, null, 1));
        _columnsGroup.put("group_size", new TableInfo.Column("group_size", "INTEGER", true, 0, null, 1));
        _columnsGroup.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, 1));
        _columnsGroup.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, 1));
        _columnsGroup.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, 1));
        _columnsGroup.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsGroup.put("delete_time", new TableInfo.Column("delete_time", "TEXT", false, 0, null, 1));
        _columnsGroup.put("sync_time", new TableInfo.Column("sync_time", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroup = new TableInfo("_group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final TableInfo _existingGroup = TableInfo.read(_db, "_group");
        if (!_infoGroup.equals(_existingGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "_group(com.lorvovio.lib.user.db.model.Group).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupUser = new HashMap<String, TableInfo.Column>(10);
        // id is expected as nullable even though it is the primary key, matching the CREATE
        // statement where INTEGER PRIMARY KEY AUTOINCREMENT carries no NOT NULL; changing one side
        // alone fails validation.
        _columnsGroupUser.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsGroupUser.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, 1));
        _columnsGroupUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsGroupUser.put("group_role", new TableInfo.Column("group_role", "TEXT", true, 0, null, 1));
        _columnsGroupUser.put("user_alias", new TableInfo.Column("user_alias", "TEXT", false, 0, null, 1));
        _columnsGroupUser.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, 1));
        _columnsGroupUser.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, 1));
        _columnsGroupUser.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsGroupUser.put("delete_time", new TableInfo.Column("delete_time", "TEXT", false, 0, null, 1));
        _columnsGroupUser.put("sync_time", new TableInfo.Column("sync_time", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupUser = new HashSet<TableInfo.Index>(1);
        // The expected index must match the created one in name, uniqueness and column order, so
        // reordering the columns in either place makes validation fail.
        _indicesGroupUser.add(new TableInfo.Index("index_group_user_group_id_user_id", true, Arrays.asList("group_id", "user_id")));
        final TableInfo _infoGroupUser = new TableInfo("group_user", _columnsGroupUser, _foreignKeysGroupUser, _indicesGroupUser);
        final TableInfo _existingGroupUser = TableInfo.read(_db, "group_user");
        if (!_infoGroupUser.equals(_existingGroupUser)) {
          return new RoomOpenHelper.ValidationResult(false, "group_user(com.lorvovio.lib.user.db.model.GroupUser).\n"
                  + " Expected:\n" + _infoGroupUser + "\n"
                  + " Found:\n" + _existingGroupUser);
        }
        // The map's initial capacity of 16 matches the sixteen columns of im_user.
        final HashMap<String, TableInfo.Column> _columnsImUser = new HashMap<String, TableInfo.Column>(16);
        _columnsImUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsImUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, 1));
        _columnsImUser.put("middle_name", new TableInfo.Column("middle_name", "TEXT", false, 0, null, 1));
        _columnsImUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, 1));
        _columnsImUser.put("user_name", new TableInfo.Column("user_name", "TEXT", true, 0, null, 1));
        _columnsImUser.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, 1));
        _columnsImUser.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0, null, 1));
        _columnsImUser.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, 1));
        _columnsImUser.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsImUser.put("position", new TableInfo.Column("position", "TEXT", false, 0, null, 1));
        _columnsImUser.put("sex", new TableInfo.Column("sex", "INTEGER", true, 0, null, 1));
        _columnsImUser.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, 1));
        _columnsImUser.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, 1));
        _columnsImUser.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsImUser.put("delete_time", new TableInfo.Column("delete_time", "TEXT", false, 0, null, 1));
        _columnsImUser.put("sync_time", new TableInfo.Column("sync_time", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImUser = new TableInfo("im_user", _columnsImUser, _foreignKeysImUser, _indicesImUser);
        final TableInfo _existingImUser = TableInfo.read(_db, "im_user");
        if (!_infoImUser.equals(_existingImUser)) {
          return new RoomOpenHelper.ValidationResult(false, "im_user(com.lorvovio.lib.user.db.model.User).\n"
                  + " Expected:\n" + _infoImUser + "\n"
                  + " Found:\n" + _existingImUser);
        }
        final HashMap<String, TableInfo.Column> _columnsUserFriend = new HashMap<String, TableInfo.Column>(10);
        _columnsUserFriend.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsUserFriend.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsUserFriend.put("friend_id", new TableInfo.Column("friend_id", "INTEGER", true, 0, null, 1));
        _columnsUserFriend.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsUserFriend.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsUserFriend.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, 1));
        _columnsUserFriend.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, 1));
        _columnsUserFriend.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
        _columnsUserFriend.put("delete_time", new TableInfo.Column("delete_time", "TEXT", false, 0, null, 1));
        _columnsUserFriend.put("sync_time", new TableInfo.Column("sync_time", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserFriend = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserFriend = new HashSet<TableInfo.Index>(1);
        // Column order here is owner_id, user_id, friend_id, the same order the CREATE UNIQUE
        // INDEX statement uses.
        _indicesUserFriend.add(new TableInfo.Index("index_user_friend_owner_id_user_id_friend_id", true, Arrays.asList("owner_id", "user_id", "friend_id")));
        final TableInfo _infoUserFriend = new TableInfo("user_friend", _columnsUserFriend, _foreignKeysUserFriend, _indicesUserFriend);
        final TableInfo _existingUserFriend = TableInfo.read(_db, "user_friend");
        if (!_infoUserFriend.equals(_existingUserFriend)) {
          return new RoomOpenHelper.ValidationResult(false, "user_friend(com.lorvovio.lib.user.db.model.UserFriend).\n"
                  + " Expected:\n" + _infoUserFriend + "\n"
                  + " Found:\n" + _existingUserFriend);
        }
        // Reached only when all four tables matched their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d9c3c2a62e25a5ee0650b8c2c18956fc", "57d842aaf1d27836c96c3020dfd17b16");
    // The helper configuration takes the database name and the callback built above, and the
    // factory supplied in the Room configuration chooses the concrete helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; the tracker
    // watches just the four tables named in the call.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "_group","group_user","im_user","user_friend");
  }

  // Removes every row from all four tables inside one transaction, so a failing DELETE rolls back
  // the whole clear; it must not run on the main thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `_group`");
      _db.execSQL("DELETE FROM `group_user`");
      _db.execSQL("DELETE FROM `im_user`");
      _db.execSQL("DELETE FROM `user_friend`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed whether or not a DELETE threw,
      // and the checkpoint and VACUUM after it run in both cases too.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is skipped while a transaction is still open, for example when this was called
      // inside an outer transaction, because SQLite refuses VACUUM inside a transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to the converter classes its implementation declares, letting Room
    // check that every converter those DAOs need has been supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupUserDao.class, GroupUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserFriendDao.class, UserFriendDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public GroupDao groupDao() {
    // Double-checked lazy creation: the unlocked read serves the common case, and the recheck
    // under the lock makes concurrent first calls share one GroupDao_Impl for this database.
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public GroupUserDao groupUserDao() {
    // Same double-checked pattern as groupDao, yielding one GroupUserDao_Impl per database
    // instance.
    if (_groupUserDao != null) {
      return _groupUserDao;
    } else {
      synchronized(this) {
        if(_groupUserDao == null) {
          _groupUserDao = new GroupUserDao_Impl(this);
        }
        return _groupUserDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Same double-checked pattern, yielding one UserDao_Impl per database instance.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public UserFriendDao userFriendDao() {
    // Same double-checked pattern, yielding one UserFriendDao_Impl; all four accessors lock on
    // this, so first calls on different DAOs briefly wait on each other.
    if (_userFriendDao != null) {
      return _userFriendDao;
    } else {
      synchronized(this) {
        if(_userFriendDao == null) {
          _userFriendDao = new UserFriendDao_Impl(this);
        }
        return _userFriendDao;
      }
    }
  }
}
