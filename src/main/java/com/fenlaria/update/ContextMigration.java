package com.fenlaria.update;

import android.content.Context;

/**
 * Interface defining the signature every migrator of the ContextMigrator class
 * must follow.
 *
 */
public interface ContextMigration
{
   /**
    * Execute the action for this migration.
    * @param context Context for the migration.
    */
   void onUpgrade(Context context);
}
