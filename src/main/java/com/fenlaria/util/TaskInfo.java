package com.fenlaria.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Track and monitor apps and services running.
 *
 */
public class TaskInfo
{
   /**
    * Maximum number of tasks to be returned.
    */
   private static final int MAX_TASKS = 1000;

   /**
    * Private default constructor.
    */
   private TaskInfo()
   {
      // nothing.
   }

   private static ActivityManager getActivityManager(Context context)
   {
      // Cast from the generic system service lookup for the activity service.
      return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
   }

   /**
    * Gets the current foreground activity.
    * @param context Current context.
    * @return Foreground activity.
    */
   public static ActivityManager.RunningTaskInfo getActiveTask(Context context)
   {
      ActivityManager am = getActivityManager(context);

      // Asks for one task and takes the first entry. If the list comes back empty, get(0) throws
      // IndexOutOfBoundsException.
      return am.getRunningTasks(1).get(0);
   }

   /**
    * Gets a list of all currently running tasks.
    * <p>
    * The caller may not be able to modify the TaskInfo; it can only inspect them.
    * @param context Current context.
    * @return List of all processes in execution.
    */
   public static List<ActivityManager.RunningTaskInfo> getAllTasks(Context context)
   {
      ActivityManager am = getActivityManager(context);

      // MAX_TASKS caps how many entries come back; fewer are returned when fewer are running.
      return am.getRunningTasks(MAX_TASKS);
   }

   /**
    * Gets the task matching the provided id.
    * @param context Current context.
    * @param id Id of the task to look for.
    * @return Proper task, or null if no task matches the id.
    */
   public static ActivityManager.RunningTaskInfo getTask(Context context, int id)
   {
      List<ActivityManager.RunningTaskInfo> taskList = TaskInfo.getAllTasks(context);
      ActivityManager.RunningTaskInfo taskWithId = null;

      // Linear scan over the capped list. The first task with a matching id wins, and a task
      // beyond MAX_TASKS is not found.
      for(ActivityManager.RunningTaskInfo task : taskList)
      {
         if(task.id == id)
         {
            taskWithId = task;
            break;
         }
      }
      return taskWithId;
   }
}
