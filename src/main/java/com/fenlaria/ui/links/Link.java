package com.fenlaria.ui.links;

import com.fenlaria.lang.Accessor;

/**
 * A class for linking a {@link android.widget.TextView} or similar to some data structure. This
 * is useful when loading an object into an interface to be viewed or saving the object back
 * into the structure.<br><br>
 * 
 * This class is intended to be used with anonymous {@link Accessor}s, as in the following example:
 * 
 * <pre>
 * Person person = new Person();
 * 
 * EditText editText = (EditText) findViewById(R.id.edit_text);
 * Link<String> link = new Link<String>(
 * 
 *         // Define where the link should save values to/load values from
 *         new Accessor<String>() {
 *             @Override
 *             public String get() {
 *                 return editText.getText().toString();
 *             }
 *             @Override
 *             public void set(String value) {
 *                 editText.setText(value);
 *             }
 *         },
 * 
 *         // Define what the link persists
 *         new Accessor<String>() {
 *             @Override
 *             public String get() {
 *             	   return person.getName();
 *             }
 *             @Override
 *             public void set(String value) {
 *                 person.setName(value);
 *             }
 *         } );
 * 
 * // Save and load data back and forth between the person and edit text
 * // Technically, this isn't very useful unless the edit text view changes after being linked
 * link.load();  // Loads from the person to the edit text field
 * link.save();  // Saves from the edit text field back to the person
 * 
 * </pre>
 * 
 * This allows the View to be decoupled from the data being displayed. It is also possible to link
 * one piece of data to another piece of data, although that is more complicated. For example, you
 * could create a link between two checkboxes:
 * 
 * <pre>
 * CheckBox check1 = (CheckBox) findViewById(R.id.check_1);
 * CheckBox check2 = (CheckBox) findViewById(R.id.check_2);
 * 
 * Link<Boolean> link = new Link<Boolean>(
 * 
 *         // Define where the link should save values to/load values from
 *         new Accessor<Boolean>() {
 *             @Override
 *             public Boolean get() {
 *                 return check1.isChecked();
 *             }
 *             @Override
 *             public void set(Boolean value) {
 *                 check1.setChecked(value);
 *             }
 *         },
 * 
 *         // Define what the link persists
 *         new Accessor<Boolean>() {
 *             @Override
 *             public Boolean get() {
 *                 return check2.isChecked();
 *             }
 *             @Override
 *             public void set(Boolean value) {
 *                 check2.setChecked(value);
 *             }
 *         } );
 * 
 * // Save and load data back and forth between the two checkboxes
 * link.load();  // Loads from check2 to check1
 * link.save();  // Saves from check 1 back to check2
 * 
 * </pre>
 * 
 * @param <T> The type of the variable to link
 */
public final class Link<T> {

    //
    // Member variables
    //

    private final Accessor<T> mField;
    /**
     * mField is the view side and mObject the data side. save copies from field to object, and
     * load copies the other way.
     */
    private final Accessor<T> mObject;


    //
    // Constructors
    //

    /**
     * Creates a new link
     * @param field The view to link to an object
     * @param object The object containing the view's data
     */
    public Link(Accessor<T> field, Accessor<T> object) {
        // Neither accessor is read here. Values move only when save or load is called, so the view
        // can change freely in between.
        mField = field;
        mObject = object;
    }


    //
    // Public methods
    //

    /**
     * Saves the data back to the linked object, if non-null
     */
    public void save() {
        // Copies from field to object. A null read is skipped, so it never clears the object. An
        // empty string from a text field still overwrites it.
        T value = mField.get();
        if (value != null) {
            mObject.set(value);
        }
    }

    /**
     * Loads the data from the linked object into the view, if non-null
     */
    public void load() {
        // Copies from object to field with the same null skip. A null property leaves whatever the
        // view already shows rather than blanking it.
        T value = mObject.get();
        if (value != null) {
            mField.set(value);
        }
    }

}
