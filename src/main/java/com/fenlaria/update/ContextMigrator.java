package com.fenlaria.update;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to manage upgrades across versions.
 *
 */
public class ContextMigrator
{
   /**
    * Collection of the migrations required to get to the newest version.
    */
   private final List<ContextMigration> mMigrations;

   /**
    * Constructor for the class that initializes all member variables.
    */
   public ContextMigrator()
   {
      // Migrations are stored in the order they are added, and that order defines their version
      // numbers.
      mMigrations = new ArrayList<ContextMigration>();
   }

   /**
    * Adds a migration to the collection of migrations.
    * @param migration New migration for the collection.
    */
   public void addMigration(ContextMigration migration)
   {
      // The n-th migration added upgrades to version n, so appending is the only order-preserving
      // change; inserting would renumber later versions.
      mMigrations.add(migration);
   }

   /**
    * Migrates from the provided version to the most current version.
    *
    * E.g. if version == 0 and migrations hold 2 elements, the de facto latest
    * version is 2 and this method will execute both migrations, for versions
    * 1 and 2.
    *
    * @param context Context for the migrations.
    * @param version Version to start from (migrations are initialized to this
    * version).
    * @return New version.
    */
   public int migrate(Context context, int version)
   {
      int de_facto_version = getLatestVersion();

      // The migration for version N sits at index N-1. Starting at version + 1 skips those already
      // applied, e.g. version 1 with 3 migrations runs indices 1 and 2.
      for(int ver = version + 1; ver <= de_facto_version; ver++)
      {
         ContextMigration migration = mMigrations.get(ver - 1);
         migration.onUpgrade(context);
      }

      // Always the migration count, even when the given version was higher and nothing ran.
      return de_facto_version;
   }

   /**
    * Returns the de facto latest version.
    *
    * Effectively, this is the number of elements present in the collection of
    * migrations.
    *
    * @return Latest version.
    */
   public int getLatestVersion()
   {
      return mMigrations.size();
   }
}
