package com.fenlaria.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * App receiver for update intent.
 *
 * Used to detect when the app has been recently updated. Override the class
 * implementing all events and abilities needed to migrate to the new update,
 * such as database upgrades.
 *
 */
public abstract class UpdateReceiver extends BroadcastReceiver
{
   /**
    * Responder to the update event.
    * @param context Current context.
    */
   protected abstract void onUpdate(Context context);

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // UID of the package named by the broadcast; 0 when the extra is absent.
      int applied_uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
      PackageManager pm = context.getPackageManager();
      String[] packages = pm.getPackagesForUid(applied_uid);

      // Null when no package holds the UID, in which case nothing runs.
      if(packages != null)
      {
         final String app_package = context.getPackageName();

         for(final String pkg : packages)
         {
            if(pkg.equals(app_package))
            {
               this.onUpdate(context);
               // Several packages can share a UID; one match is enough, so onUpdate runs at most
               // once per broadcast.
               break;
            }
         }
      }
   }
}
