package com.fenlaria.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Template class used to process a collection based on dependencies.
 *
 */
public class DependencyProcessor<T>
{
   /**
    * Data structure used to keep track of objects that depend on other objects.
    */
   private final Map<T, List<T>> mDependencyTree;

   /**
    * Constructor for the class that initializes all member variables.
    */
   public DependencyProcessor()
   {
      // Keyed by the dependent object; each list holds what must be processed before that key.
      mDependencyTree = new HashMap<T, List<T>>();
   }

   /**
    * Adds a correspondence from an object to other object in the dependency
    * tree.
    * @param ref Object being added to the collection.
    * @param to Object that is dependent on ref.
    */
   public final void add(T ref, T to)
   {
      // add(a, b) records that a is processed before b. Duplicate pairs store a twice, but the
      // visited set still processes it once.
      List<T> elements = mDependencyTree.get(to);

      if (elements == null)
      {
         elements = new ArrayList<>();
         mDependencyTree.put(to, elements);
      }
      elements.add(ref);
   }

   /**
    * Calls the processAux method on all elements in the collection.
    * @param targets All elements to call processAux on.
    * @param listener Class that gets to upon processing a given object.
    */
   public void process(List<T> targets, OnProcessListener<T> listener)
   {
      // A fresh visited set per call, so each call reports every reachable element exactly once.
      Set<T> processed = new HashSet<>();
      processAux(targets, processed, listener);
   }

   /**
    * Recursive helper method for processing a collection of elements.
    * @param targets Collection of elements to process.
    * @param processed Collection that keeps track of already processed
    * objects.
    * @param listener OnProcessListener object.
    */
   private void processAux(
         List<T> targets,
         Set<T> processed,
         OnProcessListener<T> listener)
   {
      for (T target : targets)
      {
         // Marked before its dependencies, so a cycle back to it stops here.
         if (processed.add(target))
         {
            // Null means the target has no recorded dependencies.
            List<T> dependencies = mDependencyTree.get(target);

            // Dependencies are targeted first.
            if (dependencies != null)
            {
               // Dependencies are recursed into before the target is reported. E.g. add(a, b)
               // followed by process([b]) calls onProcess(a) and then onProcess(b).
               processAux(dependencies, processed, listener);
            }
            listener.onProcess(target);
         }
      }
   }

   /**
    * Interface used to create a convenient way to define 'what to do' when the
    * targeting an element takes place.
    */
   public interface OnProcessListener<T>
   {
      /**
       * Executes any given logic of an element being processed, depending on
       * how it is handled.
       * @param element Element being processed.
       */
      void onProcess(T element);
   }
}
